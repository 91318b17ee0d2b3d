/*
 * Builds a GET request directly to WeChat's OAuth2 access token endpoint rather than to the app's
 * own hosts.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 微信授权信息获取
 */
public class WXAccessTokenRequest extends BaseRequest {

    public WXAccessTokenRequest() {
        super("https://api.weixin.qq.com/sns/oauth2/access_token", KoalaRequestType.GET);
    }
}
