/*
 * Builds a DELETE request for one topic, using the id as the final segment of /v1/topics/.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class DeleteTopicRequest extends BaseRequest {

    public DeleteTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + id, KoalaRequestType.DELETE);
    }
}
