/*
 * Builds a DELETE request on the banned users endpoint to lift a ban; the user is not named in the
 * path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 解禁
 */
public class UnBannedUserRequest extends BaseRequest {

    public UnBannedUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/banned_users", KoalaRequestType.DELETE);
    }
}
