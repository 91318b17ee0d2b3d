package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class PublishReplyRequest extends BaseRequest {

    /**
     * Replies are posted under their topic, so topicId must be the parent topic's id.
     */
    public PublishReplyRequest(String topicId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicId + "/replies", KoalaRequestType.POST);
    }
}
