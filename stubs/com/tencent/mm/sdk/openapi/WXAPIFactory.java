/*
 * Stand-in for the WeChat SDK's factory (not served). The WeChat app is not rebuilt: the API that it
 * makes keeps the requests that it is sent in SENT_REQUESTS, so that a test or a run can read them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    public static final List<SendMessageToWX.Req> SENT_REQUESTS =
            Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Calls always succeed, ignoring the ids and checkSignature; requests are kept, never
        // passed to WeChat.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return SENT_REQUESTS.add(req);
            }
        };
    }
}
