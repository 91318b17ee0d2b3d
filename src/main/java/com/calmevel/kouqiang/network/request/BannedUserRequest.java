/*
 * Builds a POST request to the banned_users collection on the main host, with no parameters added
 * by the constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BannedUserRequest extends BaseRequest {

    public BannedUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/banned_users", KoalaRequestType.POST);
    }
}
