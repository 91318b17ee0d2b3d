package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class PublishReplyRequest extends BaseRequest {

    /**
     * Replies are posted under their topic, so topicsId must be the parent topic's id.
     */
    public PublishReplyRequest(String topicsId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + topicsId + "/replies", KoalaRequestType.POST);
    }
}
