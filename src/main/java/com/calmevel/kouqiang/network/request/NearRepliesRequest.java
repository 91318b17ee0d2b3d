/*
 * Builds a GET request for replies near a given reply, inserting its id before the /near segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class NearRepliesRequest extends BaseRequest {

    public NearRepliesRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + id + "/near", KoalaRequestType.GET);
    }
}
