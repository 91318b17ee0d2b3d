package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 帖子回复列表
 */
public class RepliesRequest extends BaseRequest {

    /**
     * topicId is put into the topic segment of the path as is, without encoding.
     */
    public RepliesRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicId + "/replies", KoalaRequestType.GET);
    }
}
