/*
 * Stand-in for the HMS SDK's token result (not served). As with Huawei's service, the token itself
 * reaches the app as a broadcast (com.huawei.android.push.intent.REGISTRATION), not in this result.
 */
package com.huawei.hms.support.api.push;

public class TokenResult {
}
