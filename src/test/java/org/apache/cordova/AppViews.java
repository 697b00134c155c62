package org.apache.cordova;

/** Reaches the web view of a Cordova activity, which Cordova keeps protected. */
public final class AppViews {
    private AppViews() {
    }

    public static CordovaWebView of(CordovaActivity activity) {
        return activity.appView;
    }
}
