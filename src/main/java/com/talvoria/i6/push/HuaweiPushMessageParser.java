/*
 * Maps Huawei's registration and receive actions to their byte-array extras for the shared parser,
 * and tags tokens with NGPush.HUAWEI_ID.
 */
package com.talvoria.i6.push;

import android.content.Intent;

import java.nio.charset.StandardCharsets;

/** Huawei's broadcasts: the token and the message's data come as UTF-8 bytes. */
public class HuaweiPushMessageParser extends NGPushMessageParser {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MESSAGE = "msg_data";

    public HuaweiPushMessageParser() {
        super(NGPush.HUAWEI_ID, ACTION_REGISTRATION, ACTION_RECEIVE);
    }

    @Override
    protected String getToken(Intent intent) {
        // The token arrives as bytes rather than a string extra, so it is decoded as UTF-8 before
        // it is stored.
        return new String(intent.getByteArrayExtra(EXTRA_TOKEN), StandardCharsets.UTF_8);
    }

    @Override
    protected String getMessage(Intent intent) {
        // The message data gets the same UTF-8 decoding before the shared parser reads it as JSON.
        return new String(intent.getByteArrayExtra(EXTRA_MESSAGE), StandardCharsets.UTF_8);
    }
}
