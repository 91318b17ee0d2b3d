/*
 * Builds a PATCH request on a single topic to change its state, with topicId inserted unencoded as
 * the last path segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 更改帖子状态
 */
public class UpdateTopicRequest extends BaseRequest {

    public UpdateTopicRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicId, KoalaRequestType.PATCH);
    }
}
