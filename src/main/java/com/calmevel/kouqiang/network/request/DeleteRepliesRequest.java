/*
 * Builds a DELETE request for one reply, using the id as the final segment of /v1/replies/.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class DeleteRepliesRequest extends BaseRequest {

    public DeleteRepliesRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + id, KoalaRequestType.DELETE);
    }
}
