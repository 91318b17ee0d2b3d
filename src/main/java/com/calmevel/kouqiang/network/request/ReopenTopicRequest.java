/*
 * Builds a DELETE request on the closed topics endpoint of the regular host, which takes a topic
 * out of the closed state.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 取消关闭帖子
 */
public class ReopenTopicRequest extends BaseRequest {

    public ReopenTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/closed_topics", KoalaRequestType.DELETE);
    }
}
