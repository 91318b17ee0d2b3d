/*
 * Builds a PATCH request that changes user info. It goes to the hub user path on the hub host when
 * MainApplication.isHub is set, and to the regular user path otherwise. No fields are added in
 * this constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 修改用户信息接口
 */
public class UpdateUserInfoRequest extends BaseRequest {

    public UpdateUserInfoRequest() {
        if (MainApplication.isHub) {
            this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/user";
        } else {
            this.url = NetworkConstants.getInstance().getHost() + "/v1/user";
        }

        this.method = KoalaRequestType.PATCH;

    }
}
