/*
 * Collects build facts about the device, tells MIUI apart from other Android builds and tells
 * Xiaomi hardware apart from other makers. MIUI detection reads a hidden system property by
 * reflection, while brand detection compares only Build.MANUFACTURER, so the two answers are
 * independent of each other.
 */
package com.talvoria.i6.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NGDevice {
    private static final String TAG = NGDevice.class.getName();
    /** Set by MIUI to its version name; absent elsewhere. */
    private static final String MIUI_VERSION_PROPERTY = "ro.miui.ui.version.name";

    /** String facts of the device, sent with its registration. */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
            info.put("system", getSystem());
        } catch (JSONException e) {
            // A JSON failure is only logged, so the caller may get an object with fewer than six
            // keys.
            Log.e(TAG, e.getMessage());
        }
        return info;
    }

    /** "miui" on MIUI, "android" elsewhere. */
    public static String getSystem() {
        return getSystemProperty(MIUI_VERSION_PROPERTY).isEmpty() ? "android" : "miui";
    }

    public static NGDeviceBrand getDeviceBrand() {
        // The comparison ignores case, so "Xiaomi" and "XIAOMI" both match; a null manufacturer
        // gives OTHER.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? NGDeviceBrand.XIAOMI : NGDeviceBrand.OTHER;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is hidden from apps, hence the reflective call; any reflective
            // failure reads as "", which getSystem treats as plain Android.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Can't read " + key + ": " + e);
            return "";
        }
    }
}
