// Stand-in for the Weibo SDK's BaseResponse (no registry serves the SDK); errCode 0 ok, 1 cancel, 2 fail.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}
