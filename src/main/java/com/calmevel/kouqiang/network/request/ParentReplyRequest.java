/*
 * Builds a GET request for a single reply by id, the same path DeleteRepliesRequest uses with
 * DELETE.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class ParentReplyRequest extends BaseRequest {
    public ParentReplyRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + id, KoalaRequestType.GET);
    }
}
