// Stand-in for the WeChat SDK's WXWebpageObject (no registry serves the SDK).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
