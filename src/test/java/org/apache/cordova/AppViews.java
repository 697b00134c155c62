/*
 * Sits in Cordova's own package so it can read CordovaActivity's protected appView field, which
 * gives tests the web view and its PluginManager. execute calls a plug-in's execute directly with
 * a CallbackContext whose sendPluginResult only appends to a list, so no result reaches the web
 * view.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Reaches the web view of a Cordova activity, which Cordova keeps protected, and its plug-ins. */
public final class AppViews {
    private AppViews() {
    }

    public static CordovaWebView of(CordovaActivity activity) {
        return activity.appView;
    }

    /** Runs action on the plug-in that the activity's PluginManager holds as service; the list gets what it sends back. */
    public static List<PluginResult> execute(CordovaActivity activity, String service, String action, JSONArray args)
            throws JSONException {
        List<PluginResult> results = new ArrayList<PluginResult>();
        // Results that a plug-in sends after execute returns still land in the returned list, so
        // callers may have to wait for them.
        activity.appView.getPluginManager().getPlugin(service).execute(action, args,
                new CallbackContext(service + "1", activity.appView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                });
        return results;
    }
}
