/*
 * Adapts JPush's registration-id and received-message broadcasts to the shared parser, reads both
 * extras as strings and tags tokens with NGPush.JPUSH_ID.
 */
package com.talvoria.i6.push;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/** JPush's broadcasts, named by JPushInterface. */
public class JPushMessageParser extends NGPushMessageParser {
    public JPushMessageParser() {
        super(NGPush.JPUSH_ID, JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.ACTION_MESSAGE_RECEIVED);
    }

    @Override
    protected String getToken(Intent intent) {
        // The registration id is the token persisted under the JPush type.
        return intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
    }

    @Override
    protected String getMessage(Intent intent) {
        return intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
    }
}
