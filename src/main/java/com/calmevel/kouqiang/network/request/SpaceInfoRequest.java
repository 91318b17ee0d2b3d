/*
 * Builds a GET request for board information from the space endpoint on the regular host, taking
 * no arguments.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 版面信息
 */
public class SpaceInfoRequest extends BaseRequest {

    public SpaceInfoRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/space", KoalaRequestType.GET);
    }
}
