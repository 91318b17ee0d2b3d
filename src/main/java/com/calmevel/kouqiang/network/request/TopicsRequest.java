/*
 * Builds a GET request for the topic list on the regular host; unlike TopicDetailRequest, it takes
 * no topic id.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 帖子列表
 */
public class TopicsRequest extends BaseRequest {

    public TopicsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics", KoalaRequestType.GET);
    }
}
