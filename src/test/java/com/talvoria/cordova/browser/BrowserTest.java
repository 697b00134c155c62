/*
 * Drives the in-app browser end to end under Robolectric. The NGBrowser plug-in is called through
 * the launcher activity, the TXBrowserActivity it starts is built from that intent, and the tests
 * act on its menu, keys and page callbacks. WeChat requests are read back from
 * WXAPIFactory.SENT_REQUESTS to check their scene, URL and thumbnail size.
 */
package com.talvoria.cordova.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talvoria.i6.R;
import com.talvoria.i6.StandIn;
import com.talvoria.i6.netcall;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.cordova.AppViews;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private ActivityController<netcall> app;
    /**
     * Results of the showOutWeb call; the list grows when the browser's result is delivered back
     * to the launcher.
     */
    private List<PluginResult> results;
    /**
     * The start request for the browser, needed to route its result back through receiveResult.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void startApp() throws Exception {
        StandIn.server();
        // The static list lasts between tests, so it is emptied before each one to keep the counts
        // exact.
        WXAPIFactory.SENT_REQUESTS.clear();
        app = Robolectric.buildActivity(netcall.class).setup();
    }

    @After
    public void stopApp() {
        // Runs the launcher through pause, stop and destroy so that the push module's teardown
        // runs after each test.
        app.pause().stop().destroy();
    }

    /** showOutWeb through netcall's plug-in, and the browser activity that it starts. */
    private TXBrowserActivity showOutWeb(String url) throws Exception {
        results = AppViews.execute(app.get(), "NGBrowser", "showOutWeb", new JSONArray().put(url));
        // Asserts that the plug-in started the browser for a result, then builds that activity
        // from the same intent so it sees the URL.
        started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(TXBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(TXBrowserActivity.class, started.intent).setup().get();
    }

    private static WebView pageView(TXBrowserActivity browser) {
        com.tencent.smtt.sdk.WebView web = browser.findViewById(R.id.web);
        // The browser's view wraps a platform WebView; unwrapping it gives access to Robolectric's
        // shadow, which records loads, clients and history.
        return (WebView) web.getView();
    }

    @Test
    public void shareReturnsThePageToTheCallback() throws Exception {
        TXBrowserActivity browser = showOutWeb("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(pageView(browser)).getLastLoadedUrl());

        shadowOf(browser).clickMenuItem(R.id.menu_share);
        // Share finishes the browser; its result code and intent are then handed to the launcher
        // as if the system had delivered them.
        assertTrue(browser.isFinishing());
        shadowOf(app.get()).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(1, results.size());
        // The callback's message is JSON whose url is the page that was shown.
        assertEquals("https://example.org/a", new JSONObject(results.get(0).getMessage()).getString("url"));
    }

    @Test
    public void urlWithoutSchemeLoadsOverHttp() throws Exception {
        TXBrowserActivity browser = showOutWeb("example.org/b");
        assertEquals("http://example.org/b", shadowOf(pageView(browser)).getLastLoadedUrl());
    }

    @Test
    public void followedLinkChangesTitleAndSharedUrl() throws Exception {
        TXBrowserActivity browser = showOutWeb("https://example.org/a");
        WebView page = pageView(browser);
        // True means the browser handles the link itself: it loads it in the same view and puts
        // the URL in the action bar title.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://example.org/next", browser.getActionBar().getTitle());

        shadowOf(browser).clickMenuItem(R.id.menu_share);
        // Share now reports FORWARD_PAGE with the followed URL, not the one first opened.
        assertEquals(NGBrowser.FORWARD_PAGE, shadowOf(browser).getResultCode());
        assertEquals("https://example.org/next", shadowOf(browser).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void progressBarBackKeyAndErrorPageFollowThePage() throws Exception {
        TXBrowserActivity browser = showOutWeb("https://example.org/a");
        WebView page = pageView(browser);
        ProgressBar progress = browser.findViewById(R.id.progressBar1);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        // Below 100 the bar shows the percentage; at 100 it hides.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/next");
        // The history that the engine keeps of the two pages.
        shadowOf(page).pushEntryToHistory("https://example.org/a");
        shadowOf(page).pushEntryToHistory("https://example.org/next");
        // With history to return to, Back goes back one page and is consumed instead of closing
        // the activity.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(browser.isFinishing());
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://example.org/a");
        // A load error replaces the page with the bundled error.html asset.
        assertEquals("file:///android_asset/error.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void browserItemOffersAChooserAndHomeCloses() throws Exception {
        TXBrowserActivity browser = showOutWeb("https://example.org/a");
        shadowOf(browser).clickMenuItem(R.id.menu_browser);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // The browser item wraps a VIEW intent for the current URL in a chooser and leaves the
        // browser open; the action bar's home item then closes it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        assertFalse(browser.isFinishing());

        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void weChatItemSendsThePageWithTheIconTwice() throws Exception {
        TXBrowserActivity browser = showOutWeb("https://example.org/a");
        shadowOf(browser).clickMenuItem(R.id.menu_share_wechat);
        shadowOf(browser).clickMenuItem(R.id.menu_share_wechat);

        // Each click sends its own request, so two clicks give two requests, both to a chat
        // session with the page URL and a 48-pixel-wide icon thumbnail.
        assertEquals(2, WXAPIFactory.SENT_REQUESTS.size());
        for (SendMessageToWX.Req req : WXAPIFactory.SENT_REQUESTS) {
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals("https://example.org/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
            assertEquals(48, thumb.getWidth());
        }
    }

    @Test
    public void sendImageSendsAThumbnailToTheTimeline() throws Exception {
        File image = new File(app.get().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(image);
        // The 400x300 source is not square, which shows how the thumbnail gets shaped.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        new NGWeChatMessageHelper(app.get()).sendImage(NGWeChatMessageHelper.TIME_LINE, image.getPath());

        SendMessageToWX.Req req = WXAPIFactory.SENT_REQUESTS.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // The timeline thumbnail comes out 150x150 from the 400x300 source, while the request
        // still points at the full file.
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        FileOutputStream square = new FileOutputStream(image);
        // A source that is already 150x150 is written over the same file and sent to a session;
        // its thumbnail stays 150 wide.
        Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, square);
        square.close();
        new NGWeChatMessageHelper(app.get()).sendImage(NGWeChatMessageHelper.SESSION, image.getPath());
        assertEquals(150, BitmapFactory.decodeByteArray(WXAPIFactory.SENT_REQUESTS.get(1).message.thumbData, 0,
                WXAPIFactory.SENT_REQUESTS.get(1).message.thumbData.length).getWidth());
    }
}
