package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 用户帖子列表
 */
public class UserTopicRequest extends BaseRequest {

    /**
     * userId fills the user segment, so this lists that user's topics.
     */
    public UserTopicRequest(String userId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + userId + "/topics", KoalaRequestType.GET);
    }
}
