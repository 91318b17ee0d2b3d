/*
 * Builds a PATCH password-reset request, using the hub host and hub path when
 * MainApplication.isHub is set and the regular host otherwise.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 修改密码
 */
public class ResetPwdRequest extends BaseRequest {

    public ResetPwdRequest() {
        // isHub is read once here, so a request built before a mode change keeps its old url.
        if (MainApplication.isHub) {
            this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/user/reset_password";
        } else {
            this.url = NetworkConstants.getInstance().getHost() + "/v1/user/reset_password";
        }
        // The country_code parameter below is added in both modes.
        this.method = KoalaRequestType.PATCH;

        // 国家代码
        addParams("country_code", "86");
    }
}
