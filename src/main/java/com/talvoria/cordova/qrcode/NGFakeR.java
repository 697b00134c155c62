/*
 * Wraps one Context and asks its Resources for ids in the app's own package.
 */
package com.talvoria.cordova.qrcode;

import android.content.Context;

/** Looks the app's resources up by type and name, in place of a generated R class. */
public class NGFakeR {
    private final Context context;

    public NGFakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        // Returns 0 when no resource of that type and name exists, e.g. getId("layout",
        // "missing").
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
