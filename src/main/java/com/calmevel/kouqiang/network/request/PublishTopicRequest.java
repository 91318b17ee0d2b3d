/*
 * Builds a POST request creating a topic in one board, placing boardId between /boards/ and
 * /topics in the path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class PublishTopicRequest extends BaseRequest {


    public PublishTopicRequest(String boardId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/" + boardId + "/topics", KoalaRequestType.POST);
    }
}
