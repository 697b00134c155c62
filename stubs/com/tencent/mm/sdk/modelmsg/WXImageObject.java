/* Stand-in for the WeChat SDK's image object (not served). */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject {
    public String imagePath;
}
