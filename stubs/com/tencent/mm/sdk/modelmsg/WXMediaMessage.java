/* Stand-in for the WeChat SDK's media message (not served): the fields that the app sets. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public Object mediaObject;
}
