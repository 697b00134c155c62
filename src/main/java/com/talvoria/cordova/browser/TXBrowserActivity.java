/*
 * Shows the URL from the "url" intent extra in a com.tencent.smtt.sdk WebView with a progress bar
 * and an action bar. Layout, view, drawable and menu IDs are looked up by name through NGFakeR.
 * onCreate stores the URL, and initView sets up the clients, settings and title before loadPage
 * loads it. The url field then follows each link handled in shouldOverrideUrlLoading. The menu can
 * open that URL in another app, return it to the caller with FORWARD_PAGE, or share it to a WeChat
 * session.
 */
package com.talvoria.cordova.browser;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.talvoria.cordova.qrcode.NGFakeR;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

@SuppressLint("NewApi")
public class TXBrowserActivity extends Activity {
  /**
   * The current page as given or as last clicked, without any scheme that loadPage adds; every
   * menu action uses it.
   */
  private String url;

  private WebView tbsContent;
  private ProgressBar progressBar;
  private ActionBar actionBar;
  /**
   * Static and replaced on each onCreate; initView and the menu callbacks rely on it already being
   * set.
   */
  private static NGFakeR fakeR;

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before setContentView because the layout ID is resolved through it.
    fakeR = new NGFakeR(this);

    setContentView(fakeR.getId("layout", "browser_activity"));
    this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    this.url = getIntent().getStringExtra("url");

    initView();
  }

  private void initView() {
    tbsContent = findViewById(fakeR.getId("id", "web"));
    progressBar = findViewById(fakeR.getId("id", "progressBar1"));

    WebSettings webSetting = tbsContent.getSettings();

    actionBar = getActionBar();

    tbsContent.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Full progress hides the bar; for example, 40 shows it at 40.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setProgress(newProgress);
        }
      }
    });

    tbsContent.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String curUrl) {
        // Loads the link in this same view and returns true so it stays inside this view,
        // recording the URL for the title and the menu.
        view.loadUrl(curUrl);
        TXBrowserActivity.this.url = curUrl;
        actionBar.setTitle(url);
        return true;
      }

      @Override
      public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // Any reported error replaces the page with the bundled asset error.html.
        tbsContent.loadUrl("file:///android_asset/error.html");
      }
    });


    webSetting.setJavaScriptEnabled(true);
    webSetting.setDomStorageEnabled(true);   //DOM Storage

    /**用户配置webview离线加载体验*/
    /** 开启H5（APPCache）缓存功能 **/
    /**配置应用缓存最大空间**/
    /**配置系统是否允许应用使用其缓存数据库**/
    /**配置应用缓存的路径，WEBVIEW定义了默认路径**/
    /**配置应用缓存是否开启**/
    /**配置数据库存储路径等**/
    webSetting.setAppCacheMaxSize(1024 * 1024 * 8);
    // The app cache and the database both live in the application cache directory.
    String appCachePath = getApplicationContext().getCacheDir()
        .getAbsolutePath();
    webSetting.setAppCachePath(appCachePath);
    webSetting.setAllowFileAccess(true);
    webSetting.setAppCacheEnabled(true);
    webSetting.setDatabaseEnabled(true);
    webSetting.setDatabasePath(getApplicationContext().getCacheDir()
        .getAbsolutePath());

    // 页面适应手机屏幕
    webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    // 使页面自适应屏幕
    webSetting.setLoadWithOverviewMode(true);
    //是否使用wideViewport标签
    webSetting.setUseWideViewPort(true);
    webSetting.setBuiltInZoomControls(false);

    // The title shows the raw URL, which link clicks keep up to date.
    actionBar.setTitle(url);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(fakeR.getId("drawable", "ic_action_remove_white"));

    loadPage(url);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the page history first; the activity closes only when there is no page to
    // go back to.
    if (KeyEvent.KEYCODE_BACK == keyCode && tbsContent.canGoBack()) {
      tbsContent.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void loadPage(String pageUrl) {
    String fullUrl;
    if (!pageUrl.contains("http://") && !pageUrl.contains("https://")) {
      fullUrl = "http://" + pageUrl;
    } else {
      fullUrl = pageUrl;
    }
    tbsContent.loadUrl(fullUrl);
  }


  //标记菜单
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    // 加载菜单项
    getMenuInflater().inflate(fakeR.getId("layout", "browser_actionbar"), menu);

    // 获取“分享”菜单项
    MenuItem shareItem = menu.findItem(fakeR.getId("id", "menu_setting"));
    // 得到该菜单项对应的ActionProvider
    shareItem.getActionProvider();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // IDs are only known at run time through NGFakeR, which is why an if/else chain is used
    // instead of a switch.
    if (id == fakeR.getId("id", "menu_browser")) {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(url);
      intent.setData(content_url);
      // Opens a chooser with an empty title and lets another app view the current URL.
      startActivity(Intent.createChooser(intent, ""));
    } else if (id == fakeR.getId("id", "menu_share")) {
     Intent data  = new Intent();
      data.putExtra("url",url);

      // The result code and the "url" extra are exactly what NGBrowser.onActivityResult checks and
      // reads.
      setResult(NGBrowser.FORWARD_PAGE, data);
      finish();
    } else if (id == fakeR.getId("id", "menu_share_wechat")) {
      String title = "title";
      String description =  "description";
      // An empty path makes sendWebpage use the app icon as the thumbnail.
      String imageUrl =  "";
      // A new helper is built for each tap, so the API is created and registered again every time.
      NGWeChatMessageHelper helper = new NGWeChatMessageHelper(TXBrowserActivity.this);
      helper.sendWebpage(NGWeChatMessageHelper.SESSION, url, title, description, imageUrl);
    } else if(id  == android.R.id.home) {
      // Finishing without a result leaves the code at RESULT_CANCELED, so NGBrowser does not call
      // its callback.
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }


}
