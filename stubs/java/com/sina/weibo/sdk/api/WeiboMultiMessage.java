// Stand-in for the Weibo SDK's WeiboMultiMessage (no registry serves the SDK).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public WebpageObject mediaObject;
}
