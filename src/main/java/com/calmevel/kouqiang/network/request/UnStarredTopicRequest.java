/*
 * Builds a DELETE on the favorited topics endpoint to remove a favourite; it shares its path with
 * StarredTopicRequest, which uses POST.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 取消收藏帖子
 */
public class UnStarredTopicRequest extends BaseRequest {

    public UnStarredTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.DELETE);
    }
}
