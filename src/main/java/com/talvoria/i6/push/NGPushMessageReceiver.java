/*
 * Receives push and auto-launch broadcasts. The auto-launch action marks the status ON through
 * NGPush. Any other action is copied, with its extras, into an intent for
 * NGPushMessageParserIntentService, so parsing happens outside onReceive.
 */
package com.talvoria.i6.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NGPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NGPush.AUTO_LAUNCH_ACTION.equals(intent.getAction())) {
            NGPush.getInstance().onAutoLaunch(context);
        }
        else {
            Intent service = new Intent(context, NGPushMessageParserIntentService.class);
            service.setAction(intent.getAction());
            service.putExtras(intent);
            context.startService(service);
        }

    }
}
