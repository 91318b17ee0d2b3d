/*
 * Builds a DELETE request on the logout endpoint of the regular host to end the session, with no
 * parameters added.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 退出登录
 */
public class UserExitRequest extends BaseRequest {

    public UserExitRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/logout", KoalaRequestType.DELETE);
    }
}
