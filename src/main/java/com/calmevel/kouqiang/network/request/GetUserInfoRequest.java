/*
 * Builds a GET request for the current user's profile by assigning the inherited url and method
 * fields; MainApplication.isHub, read at construction, picks the hub host and /v1/hub/user.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class GetUserInfoRequest extends BaseRequest {

    public GetUserInfoRequest() {
        if (MainApplication.isHub) {
            url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/user";
        } else {
            url = NetworkConstants.getInstance().getHost() + "/v1/user";
        }
        method = KoalaRequestType.GET;
    }
}
