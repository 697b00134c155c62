/*
 * Wires the push module into the activity's lifecycle: init after the start page begins loading,
 * resume and pause after Cordova's own handling, and destroy before it.
 */
package com.talvoria.i6;

import android.os.Bundle;

import com.talvoria.i6.push.NGPush;

import org.apache.cordova.CordovaActivity;

/** The launcher: the web app's start page, and the push module driven with this activity's life. */
public class netcall extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        NGPush.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NGPush.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NGPush.getInstance().onPause(this);
    }

    @Override
    public void onDestroy() {
        // Destroy runs before super.onDestroy, while the activity and Cordova's views still exist.
        NGPush.getInstance().destroy(this);
        super.onDestroy();
    }
}
