/*
 * Launches netcall once and prints its start page, the classes of its NGBrowser and PhotoAlbum
 * plug-ins and the environment reports that the server received, for a person to read. It fails
 * only if a plug-in is missing, which makes getClass throw, or if no report arrives within 10
 * seconds.
 */
package com.talvoria.i6;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.AppViews;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Starts the app under Robolectric against the stand-in server (README: mvn -B test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Runs first so ngpush.server is set before netcall starts the push module.
        StandInServer server = StandIn.server();
        System.out.println("Stand-in server: " + server.address() + " (ngpush.server)");
        netcall activity = Robolectric.buildActivity(netcall.class).setup().get();
        PluginManager plugins = AppViews.of(activity).getPluginManager();
        System.out.println("netcall started, start page: " + shadowOf((WebView) AppViews.of(activity).getView()).getLastLoadedUrl());
        System.out.println("Plug-ins: NGBrowser=" + plugins.getPlugin("NGBrowser").getClass().getName()
                + ", PhotoAlbum=" + plugins.getPlugin("PhotoAlbum").getClass().getName());
        // Any environment report counts, including one left by another test in the same JVM.
        Awaits.until(() -> !server.received("/ngpush/mobile/environment").isEmpty());
        System.out.println("Push server received the environment report: " + server.received("/ngpush/mobile/environment"));
    }
}
