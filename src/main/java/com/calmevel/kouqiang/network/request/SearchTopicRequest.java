/*
 * Builds a GET request to the topic search endpoint on the regular host, with no query parameters
 * added in this constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 搜索接口
 */
public class SearchTopicRequest extends BaseRequest {

    public SearchTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/search/topics", KoalaRequestType.GET);
    }
}
