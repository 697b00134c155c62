/*
 * Maps Xiaomi's registration and message actions to their string extras for the shared parser, and
 * tags tokens with NGPush.MI_ID.
 */
package com.talvoria.i6.push;

import android.content.Intent;

/** Xiaomi's broadcasts: the registration id, and the message's content. */
public class MIPushMessageParser extends NGPushMessageParser {
    public static final String ACTION_REGISTRATION = "com.xiaomi.mipush.REGISTRATION";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "reg_id";
    public static final String EXTRA_MESSAGE = "key_message";

    public MIPushMessageParser() {
        super(NGPush.MI_ID, ACTION_REGISTRATION, ACTION_RECEIVE_MESSAGE);
    }

    @Override
    protected String getToken(Intent intent) {
        // reg_id holds the registration id that is stored as this vendor's token.
        return intent.getStringExtra(EXTRA_REGISTRATION_ID);
    }

    @Override
    protected String getMessage(Intent intent) {
        // key_message must hold the JSON the shared parser expects, including a messageId field.
        return intent.getStringExtra(EXTRA_MESSAGE);
    }
}
