/*
 * Builds a GET request for the current user's permissions at /v1/user/permissions on the main
 * host.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class GetUserRolesRequest extends BaseRequest {

    public GetUserRolesRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/permissions", KoalaRequestType.GET);
    }
}
