/*
 * Shared flow for every vendor's push broadcast: subclasses name the two actions and say how to
 * pull the token and the message text from an Intent, and onReceive routes between them. Tokens go
 * to NGPush.persistToken under the vendor's type. Messages are parsed as JSON, recorded through
 * NGPush.insertMessageId, shown through a brand-specific notification and then acknowledged.
 */
package com.talvoria.i6.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the vendors' parsers share: a registration broadcast keeps the vendor's token, a message
 * broadcast carries the message's JSON, shown once whichever vendor brings it, then acknowledged.
 */
public abstract class NGPushMessageParser {
    private static final String TAG = NGPushMessageParser.class.getName();
    private final String tokenType;
    private final String registrationAction;
    private final String messageAction;

    protected NGPushMessageParser(String tokenType, String registrationAction, String messageAction) {
        this.tokenType = tokenType;
        this.registrationAction = registrationAction;
        this.messageAction = messageAction;
    }

    /**
     * A receiver can call this to pick the parser whose vendor sent the broadcast before calling
     * onReceive.
     */
    public boolean isMyAction(String action) {
        return registrationAction.equals(action) || messageAction.equals(action);
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            Log.w(TAG, "No token or message in " + intent.getAction());
        } else if (registrationAction.equals(intent.getAction())) {
            NGPush.getInstance().persistToken(context, tokenType, getToken(intent));
        } else {
            // Any action other than the registration one is handled as a message, so onReceive
            // should only get actions that isMyAction accepts.
            onMessage(context, getMessage(intent));
        }
    }

    /** The vendor's token in a registration broadcast. */
    protected abstract String getToken(Intent intent);

    /** The message's JSON in a message broadcast. */
    protected abstract String getMessage(Intent intent);

    private void onMessage(Context context, String json) {
        try {
            JSONObject message = new JSONObject(json);
            // A missing messageId throws JSONException, so such a payload is logged and dropped; a
            // missing timestamp falls back to the current time.
            String messageId = message.getString("messageId");
            long timestamp = message.optLong("timestamp", System.currentTimeMillis());
            // Only a true result shows and acknowledges the message; a false one skips both.
            if (NGPush.getInstance().insertMessageId(context, messageId, timestamp)) {
                NGNotification notification = NGNotificationFactory.getNotification(NGDevice.getDeviceBrand());
                // A missing title or content becomes "" and a missing soundType becomes 0, e.g.
                // {"messageId":"m1","title":"Hi"} shows Hi with empty content.
                notification.showNotification(context, notification.buildNotification(context,
                        message.optString("title"), message.optString("content"), message.optInt("soundType", 0)));
                NGPush.getInstance().ack(messageId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Not a push message: " + json);
        }
    }
}
