/*
 * Builds a GET request directly to the Weibo API users show endpoint rather than to the app's own
 * hosts.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 *  新浪微博个人信息的获取
 */
public class WBAccessInfoRequest extends BaseRequest {

    public WBAccessInfoRequest() {
        super("https://api.weibo.com/2/users/show.json", KoalaRequestType.GET);
    }
}
