/*
 * Reads and writes the push module's small persistent settings in one private preferences file
 * named ngpush, and answers questions about the app's package and the installed packages. Each
 * setter commits synchronously, so the value is on disk before the setter returns and the calling
 * thread waits for the write.
 */
package com.talvoria.i6.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The push module's settings, kept in the app's preferences, and facts of the app and the device. */
public class NGPushUtil {
    private static final String PREFERENCES_NAME = "ngpush";
    private static final String DEVICE_UUID = "deviceUuid";
    private static final String CLOUD_REGISTED_VERSION = "cloudRegistedVersion";
    private static final String ENVIRONMENT_VERSION = "environmentVersion";
    private static final String AUTO_LAUNCH_ACTION_SEND_AT = "autoLaunchActionSendAt";
    private static final String AUTO_LAUNCH_STATUS = "autoLaunchStatus";
    private static final String LAST_AUTO_LAUNCH_STATUS = "lastAutoLaunchStatus";
    /**
     * Default for both auto-launch statuses until one has been set.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Carries only a package name; the package-private constructor keeps creation inside this
     * package.
     */
    public static class InstalledAppInfo {
        private final String packageName;

        InstalledAppInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /** The application's meta-data value of key, null when it has none. */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app without any meta-data has a null bundle; a value of another type, such as an
            // integer, also gives null from getString.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The device's id, made once and kept. */
    public static synchronized String getDeviceUuid(Context context) {
        // Synchronized so that two threads can't both see null and store different ids; the random
        // UUID then stays until the app's data is cleared.
        String uuid = preferences(context).getString(DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences(context).edit().putString(DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        // Unlike getMetaValue, this lets NameNotFoundException reach the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static List<InstalledAppInfo> listInstalledApp(Context context) {
        List<InstalledAppInfo> apps = new ArrayList<InstalledAppInfo>();
        // Flags 0 asks for no extra package details, because only the names are kept.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.add(new InstalledAppInfo(info.packageName));
        }
        return apps;
    }

    public static String getCloudRegistedVersion(Context context) {
        // An unset value reads as "", the same as an empty stored value.
        return preferences(context).getString(CLOUD_REGISTED_VERSION, "");
    }

    public static void setCloudRegistedVersion(Context context, String version) {
        preferences(context).edit().putString(CLOUD_REGISTED_VERSION, version).commit();
    }

    public static String getEnvironmentVersion(Context context) {
        // The environment version also defaults to "" when unset.
        return preferences(context).getString(ENVIRONMENT_VERSION, "");
    }

    public static void setEnvironmentVersion(Context context, String version) {
        preferences(context).edit().putString(ENVIRONMENT_VERSION, version).commit();
    }

    public static long getAutoLaunchActionSendAt(Context context) {
        // Reads 0 until a send time has been stored.
        return preferences(context).getLong(AUTO_LAUNCH_ACTION_SEND_AT, 0);
    }

    public static void setAutoLaunchActionSendAt(Context context, long time) {
        preferences(context).edit().putLong(AUTO_LAUNCH_ACTION_SEND_AT, time).commit();
    }

    public static String getAutoLaunchStatus(Context context) {
        return preferences(context).getString(AUTO_LAUNCH_STATUS, UNKNOWN);
    }

    public static void setAutoLaunchStatus(Context context, String status) {
        preferences(context).edit().putString(AUTO_LAUNCH_STATUS, status).commit();
    }

    public static String getLastAutoLaunchStatus(Context context) {
        return preferences(context).getString(LAST_AUTO_LAUNCH_STATUS, UNKNOWN);
    }

    public static void setLastAutoLaunchStatus(Context context, String status) {
        preferences(context).edit().putString(LAST_AUTO_LAUNCH_STATUS, status).commit();
    }

    private static SharedPreferences preferences(Context context) {
        // Every accessor reopens the same private file; Android caches SharedPreferences per name,
        // so this is not a fresh load each time.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
