/*
 * Reads single string settings from the private preferences file named JSConfigInfo; nothing in
 * this class writes them.
 */
package org.apache.cordova;

import android.content.Context;

/** The settings that the web app keeps, in the app's preferences. */
public class JSConfigInfo {
    public static final String PREFERENCES_NAME = "JSConfigInfo";

    /** The setting's value, "" when unset. */
    public static String getKeyValue(Context context, String key) {
        // A key stored with another type, such as an int, makes getString throw
        // ClassCastException.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
