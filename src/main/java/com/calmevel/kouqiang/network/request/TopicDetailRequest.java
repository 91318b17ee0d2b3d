/*
 * Builds a GET request for one topic by appending topicId unencoded as the last path segment;
 * UpdateTopicRequest sends PATCH to that path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 帖子详情请求
 */
public class TopicDetailRequest extends BaseRequest {

    public TopicDetailRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicId, KoalaRequestType.GET);
    }

}
