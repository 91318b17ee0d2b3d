/*
 * Builds a POST request adding a reaction to a topic, identified by the id placed before
 * /reactions in the path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class ReactionTopicIdRequest extends BaseRequest {
    public ReactionTopicIdRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + id + "/reactions", KoalaRequestType.POST);
    }
}
