/*
 * Stand-in for Xiaomi push's SDK entry point (not served). Xiaomi's service is not rebuilt: its
 * registration id and messages reach the app as broadcasts.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    /**
     * Does nothing here; Xiaomi's SDK registers the app with its push service.
     */
    public static void registerPush(Context context, String appId, String appKey) {
    }
}
