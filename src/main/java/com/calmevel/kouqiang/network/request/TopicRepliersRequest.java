package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 获取帖子回复者列表
 */
public class TopicRepliersRequest extends BaseRequest {

    /**
     * topicId fills the topic segment, so this lists the users who replied to that topic.
     */
    public TopicRepliersRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicId + "/repliers", KoalaRequestType.GET);
    }
}
