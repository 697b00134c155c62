/*
 * Stand-in for Huawei Mobile Services' API client (HMS SDK, not served): the members that NGPush calls.
 * It connects only where Huawei Mobile Services (com.huawei.hwid) is installed, and reports a failed
 * connection elsewhere. Huawei's push service itself is not rebuilt.
 */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiClient {
    /** Huawei's code for a device without Huawei Mobile Services. */
    static final int SERVICE_MISSING = 1;
    private static final String HMS_PACKAGE_NAME = "com.huawei.hwid";

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private HuaweiApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.failedListener = builder.failedListener;
    }

    /**
     * Decides at once, on the calling thread, from whether com.huawei.hwid is installed, and calls
     * the listener before returning, where HMS connects in the background and reports later.
     */
    public void connect() {
        try {
            context.getPackageManager().getPackageInfo(HMS_PACKAGE_NAME, 0);
            connected = true;
            if (connectionCallbacks != null) {
                connectionCallbacks.onConnected();
            }
        } catch (PackageManager.NameNotFoundException e) {
            connected = false;
            if (failedListener != null) {
                failedListener.onConnectionFailed(new ConnectionResult(SERVICE_MISSING));
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is ignored here, where HMS adds it to the client.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
