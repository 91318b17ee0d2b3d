package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 用户回复列表
 */
public class UserRepliesRequest extends BaseRequest {
    /**
     * channel fills the user segment, so this lists that user's replies.
     */
    public UserRepliesRequest(String channel) {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + channel + "/replies", KoalaRequestType.GET);
    }
}
