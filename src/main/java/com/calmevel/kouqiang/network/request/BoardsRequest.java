/*
 * Builds a GET request for the full board list at /v1/boards on the main host.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BoardsRequest extends BaseRequest {

    public BoardsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards", KoalaRequestType.GET);
    }
}
