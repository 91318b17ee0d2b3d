/*
 * Builds a DELETE request removing one reaction from a topic, with the topic id and reaction type
 * as path segments.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class ReactionDelTopicIdRequest extends BaseRequest {

    public ReactionDelTopicIdRequest(String id, String type) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + id + "/reactions/" + type, KoalaRequestType.DELETE);
    }
}
