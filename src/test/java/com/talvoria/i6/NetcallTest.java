/*
 * Launches netcall and checks that it loads the bundled start page and registers the NGBrowser and
 * PhotoAlbum plug-ins. It then waits for the push server to receive an environment report carrying
 * this device's id, destroys the activity and launches it again.
 */
package com.talvoria.i6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talvoria.cordova.browser.NGBrowser;
import com.talvoria.cordova.photoalbum.PhotoAlbum;
import com.talvoria.i6.push.NGPushUtil;

import org.apache.cordova.AppViews;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetcallTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Started before netcall loads NGPush, so the push module sends to this server.
        server = StandIn.server();
    }

    @Test
    public void startsWithPluginsAndPushAndStartsAgainAfterDestroy() throws Exception {
        ActivityController<netcall> controller = Robolectric.buildActivity(netcall.class).setup();
        netcall activity = controller.get();
        WebView webView = (WebView) AppViews.of(activity).getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        PluginManager plugins = AppViews.of(activity).getPluginManager();
        assertTrue(plugins.getPlugin("NGBrowser") instanceof NGBrowser);
        assertTrue(plugins.getPlugin("PhotoAlbum") instanceof PhotoAlbum);
        String deviceId = NGPushUtil.getDeviceUuid(activity);
        // The report is sent from a background thread, so the test polls; matching the device id
        // skips reports that other tests left in the shared log.
        Awaits.until(() -> server.received("/ngpush/mobile/environment").stream().anyMatch(body -> body.contains(deviceId)));

        controller.pause().stop().destroy();
        // A fresh launch after destroy must get its plug-ins again.
        ActivityController<netcall> again = Robolectric.buildActivity(netcall.class).setup();
        assertTrue(AppViews.of(again.get()).getPluginManager().getPlugin("NGBrowser") instanceof NGBrowser);
        again.pause().stop().destroy();
    }
}
