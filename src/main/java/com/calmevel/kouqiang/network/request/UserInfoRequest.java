/*
 * Builds a GET request for one user's profile by appending id, unencoded, to the users path on the
 * regular host.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 获取用户信息接口
 */
public class UserInfoRequest extends BaseRequest {

    public UserInfoRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + id, KoalaRequestType.GET);
    }
}
