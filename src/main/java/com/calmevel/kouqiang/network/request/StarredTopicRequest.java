/*
 * Builds a POST to the user's favorited topics endpoint to add a favourite; UnStarredTopicRequest
 * sends DELETE to the same path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 收藏帖子
 */
public class StarredTopicRequest extends BaseRequest {

    public StarredTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.POST);
    }
}
