/*
 * Gives a properties folder under the app's internal files directory, creating it and any missing
 * parents on first use.
 */
package com.talvoria.i6;

import android.content.Context;

import java.io.File;

public class DirectoryUtil {
    /** The app's folder for its properties files, made when absent. */
    public static File getPropertiesDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "properties");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
