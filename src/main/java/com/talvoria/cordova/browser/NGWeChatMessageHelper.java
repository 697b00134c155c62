/*
 * Sends share requests to WeChat through its SDK on behalf of one Activity. The constructor
 * creates an IWXAPI and registers it with an app ID chosen from the activity's package name.
 * sendWebpage and sendImage each build a WXMediaMessage with a PNG thumbnail, wrap it in a
 * SendMessageToWX.Req with a time-based transaction and a mapped scene, and send it.
 * bitmapToByteArray recycles the bitmap it is given, so both senders pass it only bitmaps they no
 * longer need.
 */
package com.talvoria.cordova.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talvoria.cordova.qrcode.NGFakeR;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class NGWeChatMessageHelper {

    /**
     * Caller-facing scene codes, translated to SDK scene values by getScene.
     */
    public static final int SESSION = 0;
    public static final int TIME_LINE = 1;

    /**
     * Candidate app IDs; getAppID picks one by package name.
     */
    private static final String APP_ID_GE = "";
    private static final String APP_ID_MI1 = "";
    private static final String APP_ID_MI2 = "";
    private static final String APP_ID_MI3 = "";
    private static final String APP_ID_A3 = "";
    private static final String APP_ID_I6 = "";
    private static final String APP_ID_I6P = "";
    private static final String APP_ID_I6S = "";

    /**
     * Source of resources and the package name, and the context for the SDK API.
     */
    private Activity curActivity;

    private IWXAPI api;

    // 缩略图的大小
    private static final int THUMB_SIZE = 150;

    /**
     * Private, so every instance comes from the other constructor, which sets curActivity and api.
     */
    private NGWeChatMessageHelper() {
    }

    public NGWeChatMessageHelper(Activity curActivity) {
        this.curActivity = curActivity;

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        this.api = WXAPIFactory.createWXAPI(curActivity, getAppID(), true);
        // 将应用的appId注册到微信
        this.api.registerApp(getAppID());
    }

    /**
     *
     * @param scene
     *            场景
     * @param uri
     *            链接
     * @param title
     *            标题
     * @param content
     *            内容
     * @param logoFileDir
     *            缩略图本地路径，为空时使用应用图标
     */
    public void sendWebpage(int scene, String uri, String title,
                            String content, String logoFileDir) {
        Bitmap bmp;
        // A null or empty path falls back to the drawable named "icon", resolved by name through
        // NGFakeR.
        if (logoFileDir == null || "".equals(logoFileDir)) {
            NGFakeR fakeR = new NGFakeR(this.curActivity);
            Drawable iconDrawable = this.curActivity.getResources().getDrawable(
                    fakeR.getId("drawable", "icon"));
            // A copy: bitmapToByteArray recycles it, and the drawable shares its bitmap with the next share
            bmp = ((BitmapDrawable)iconDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        } else {
            // Decoded at full size, with no scaling.
            bmp = BitmapFactory.decodeFile(logoFileDir);// 应用内提供缩略图
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = uri;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = content;

        // Compresses the bitmap to PNG bytes and recycles it, so bmp must not be used after this
        // line.
        msg.thumbData = bitmapToByteArray(bmp);
        msg.mediaObject = webpage;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the prefix followed by the current time in milliseconds, which keeps
        // successive requests distinct.
        req.transaction = "webpage"
                + System.currentTimeMillis();
        // transaction字段用于唯一标识一个请求
        req.scene = getScene(scene);
        req.message = msg;

        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * 好友，朋友圈分享方法
     *
     * @param scene
     *            分享场景
     * @param imgFileDir
     *            本地图片路径
     */
    public void sendImage(int scene, String imgFileDir) {
        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = imgFileDir;// 设置图片的路径

        // 构造一个WXMediaMessage对象，设置缩略图
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Only used to make the thumbnail; WeChat receives the full image through imagePath.
        Bitmap bmp = BitmapFactory.decodeFile(imgFileDir);
        if (bmp == null) {
            // An unreadable file ends the call silently, with nothing sent.
            return;
        }
        // Scaled to exactly 150 by 150 whatever the aspect ratio, so a 600 by 300 image is
        // squeezed horizontally.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                THUMB_SIZE, true);
        // An image of the thumbnail's size comes back as the same bitmap, which bitmapToByteArray recycles
        if (thumbBmp != bmp) {
            // The source is freed here once a separate thumbnail exists.
            bmp.recycle();
        }

        msg.thumbData = bitmapToByteArray(thumbBmp); // 设置缩略图
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "image"
                + System.currentTimeMillis();
        req.scene = getScene(scene);
        req.message = msg;
        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * bitmap to byte[]
     *
     * @param bmp
     * @return
     */
    private byte[] bitmapToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // 将bitmap按要求的形式压进流
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycles the caller's bitmap; callers must not reuse it afterwards.
        bmp.recycle();
        // 将流转为byte数组
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
            // into result.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 分享场景判断
     *
     * @param scene
     * @return
     */
    private int getScene(int scene) {
        int realScene;

        // Unknown codes fall back to a chat session; for example, 5 maps to WXSceneSession.
        switch (scene) {
            case SESSION: // 会话
                realScene = SendMessageToWX.Req.WXSceneSession;
                break;
            case TIME_LINE: // 朋友圈
                realScene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            default: // 其他
                realScene = SendMessageToWX.Req.WXSceneSession;
        }

        return realScene;
    }

    /**
     * 按包名获得APPID
     *
     * @return
     */
    private String getAppID() {
        // Branches are compared in order and the first equal package name wins; with no match,
        // appID keeps its initial value.
        String packageName = curActivity.getPackageName();
        String appID = "";
        // 根据包名判定appId
        if ("com.talvoria.i6".equals(packageName)) {
            appID = APP_ID_I6;
        } else if ("".equals(packageName)) {
            appID = APP_ID_I6P;
        } else if ("com.talvoria.a3".equals(packageName)) {
            appID = APP_ID_A3;
        } else if ("com.talvoria.ge".equals(packageName)) {
            appID = APP_ID_GE;
        } else if ("".equals(packageName)) {
            appID = APP_ID_MI1;
        } else if ("".equals(packageName)) {
            appID = APP_ID_MI2;
        } else if ("".equals(packageName)) {
            appID = APP_ID_MI3;
        } else if ("com.talvoria.i6s".equals(packageName)) {
            appID = APP_ID_I6S;
        }

        return appID;
    }

}
