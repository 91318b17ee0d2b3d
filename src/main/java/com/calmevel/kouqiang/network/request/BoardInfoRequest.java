/*
 * Builds a GET request for a single board, using the id argument as the final path segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BoardInfoRequest extends BaseRequest {

    public BoardInfoRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/" + id, KoalaRequestType.GET);
    }
}
