/*
 * A Cordova plugin whose execute opens TXBrowserActivity on the URL given as the first argument.
 * onActivityResult then reports, through the saved callback, the URL the activity returns when it
 * finishes with FORWARD_PAGE.
 */
package com.talvoria.cordova.browser;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGBrowser extends CordovaPlugin {

    private CallbackContext callbackContext;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private final static int BROWSER_CODE = 0;
    /**
     * Public because TXBrowserActivity sets it as its result code when it hands a URL back.
     */
    public static final int FORWARD_PAGE = 1;
    private static final String TAG = NGBrowser.class.getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "execute NGBrowser");
        // Any other action does nothing but still returns true, so Cordova treats it as handled.
        if (action.equals("showOutWeb")) {
            String url = args.getString(0);
            Intent browserIntent = new Intent();
            browserIntent.putExtra("url", url);
            browserIntent.setClass(cordova.getActivity(), TXBrowserActivity.class);
            // Kept in a field so the later onActivityResult can answer; a second call replaces the
            // earlier callback.
            this.callbackContext = callbackContext;
            cordova.startActivityForResult(this, browserIntent, BROWSER_CODE);
        }
        return true;
    }
    /**
     * onActivity callback method
     * @param requestCode - request code when startActivityForResult
     * @param resultCode - result code from called Activity
     * @param intent - data sent back from called Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //根据requestCode和resultCode处理数据
        if( requestCode == BROWSER_CODE && resultCode == FORWARD_PAGE ) {
            String returnString = intent.getStringExtra("url");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url",returnString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(jsonObject);
        }

        // The superclass is called for every result, including those this plugin ignores.
        super.onActivityResult(requestCode, resultCode, intent);
    }


}
