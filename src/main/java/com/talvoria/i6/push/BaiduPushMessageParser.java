/*
 * Maps Baidu's bind and message actions to their extras for the shared parser, and tags tokens
 * with NGPush.BAIDU_ID.
 */
package com.talvoria.i6.push;

import android.content.Intent;

/** Baidu's broadcasts: its bind result gives a user id and a channel id, kept as "<user id>,<channel id>". */
public class BaiduPushMessageParser extends NGPushMessageParser {
    public static final String ACTION_BIND = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_MESSAGE = "message_string";

    public BaiduPushMessageParser() {
        super(NGPush.BAIDU_ID, ACTION_BIND, ACTION_MESSAGE);
    }

    @Override
    protected String getToken(Intent intent) {
        // Joins the two extras with a comma, e.g. user id u1 and channel id c9 give "u1,c9"; a
        // missing extra appears as the text null.
        return intent.getStringExtra(EXTRA_USER_ID) + "," + intent.getStringExtra(EXTRA_CHANNEL_ID);
    }

    @Override
    protected String getMessage(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }
}
