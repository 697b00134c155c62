/*
 * Stand-in for the HMS SDK's push API (not served): the members that NGPush calls. Huawei's push
 * service is not rebuilt: a token request completes, and the token arrives as a broadcast.
 */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {
    public static final Object PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<TokenResult>() {
                @Override
                public TokenResult await() {
                    // Returns at once with an empty result, without contacting any server, and
                    // nothing here sends the token broadcast.
                    return new TokenResult();
                }
            };
        }
    }
}
