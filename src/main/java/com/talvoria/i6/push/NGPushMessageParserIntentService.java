/*
 * Parses push messages that NGPushMessageReceiver forwards. IntentService handles each intent on a
 * worker thread, one at a time. The four parsers are static, so all instances of the service share
 * them, and actions that no parser accepts are only logged.
 */
package com.talvoria.i6.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class NGPushMessageParserIntentService extends IntentService {
    private static final String TAG = "MessageParserIntentService";
    private static BaiduPushMessageParser baiduParser = new BaiduPushMessageParser();
    private static JPushMessageParser jpushParser = new JPushMessageParser();
    private static HuaweiPushMessageParser huaweiParser = new HuaweiPushMessageParser();
    private static MIPushMessageParser miParser = new MIPushMessageParser();

    public NGPushMessageParserIntentService() {
        super(NGPushMessageParserIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // The action is offered to the Baidu, JPush, Huawei and Xiaomi parsers in that order. An
        // action accepted by more than one parser goes only to the first.
        if (baiduParser.isMyAction(action)) {
            baiduParser.onReceive(this, intent);
        }
        else if (jpushParser.isMyAction(action)) {
            jpushParser.onReceive(this, intent);
        }
        else if (huaweiParser.isMyAction(action)) {
            huaweiParser.onReceive(this, intent);
        }
        else if (miParser.isMyAction(action)) {
            miParser.onReceive(this, intent);
        }
        else {
            Log.w(TAG, "UNKNOW ACTION: " + action);
        }
    }
}
