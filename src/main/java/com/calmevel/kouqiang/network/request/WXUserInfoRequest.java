/*
 * Builds a GET request directly to WeChat's user info endpoint, with no token or user id added
 * here.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 微信个人信息的获取
 */
public class WXUserInfoRequest extends BaseRequest {

    public WXUserInfoRequest() {
        super("https://api.weixin.qq.com/sns/userinfo", KoalaRequestType.GET);
    }
}
