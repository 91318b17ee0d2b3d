/*
 * Builds a GET request to /v1/boards/topics, which carries no board id, unlike the per-board topic
 * list request.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 推荐板块下的推荐帖
 */
public class BoardsRecommendTopicRequest extends BaseRequest {

    public BoardsRecommendTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/topics", KoalaRequestType.GET);
    }
}
