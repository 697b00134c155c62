/*
 * Stand-in for Baidu push's SDK entry point (not served). Baidu's service is not rebuilt: its bind
 * result and messages reach the app as broadcasts.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    /**
     * Does nothing here; Baidu's SDK starts its push service and binds the app.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
