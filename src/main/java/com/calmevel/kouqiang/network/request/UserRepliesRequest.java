package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 用户回复列表
 */
public class UserRepliesRequest extends BaseRequest {
    /**
     * userId fills the user segment, so this lists that user's replies.
     */
    public UserRepliesRequest(String userId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + userId + "/replies", KoalaRequestType.GET);
    }
}
