/*
 * Stand-in for JPush's SDK entry point (not served): the members that NGPush and its JPush parser
 * use. JPush's service is not rebuilt: the registration id and the messages reach the app as the
 * broadcasts named here, so the stand-in knows no registration id: getRegistrationID answers "".
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Does nothing in this stub, whereas JPush's init starts its push service; registration ids
     * and messages arrive here only as broadcasts.
     */
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
