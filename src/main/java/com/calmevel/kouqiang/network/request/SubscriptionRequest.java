/*
 * Builds a GET request to the subscriptions endpoint on the regular host, fetching the topics the
 * user has subscribed to.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 获取subscribed到的topic列表
 */
public class SubscriptionRequest extends BaseRequest {

    public SubscriptionRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/subscriptions", KoalaRequestType.GET);
    }
}
