/*
 * Builds a POST request that either asks for a verification code or checks one, with the path
 * chosen by type and the host by MainApplication.isHub. Unlike the login and registration
 * requests, hub mode keeps separate paths for the two actions. No device parameters are sent, and
 * country_code is added for every type.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 验证码请求类
 */
public class VerificationCodeRequest extends BaseRequest {

    // 获取验证码
    public static final int GET_CODE = 0;
    // 验证验证码
    public static final int VERIFY_CODE = 1;

    /**
     * type is only read by the switch and, unlike in SessionsRequest and RegistrationsRequest, is
     * not stored in a field.
     */
    public VerificationCodeRequest(int type) {
        this.method = KoalaRequestType.POST;  // 网络请求方式
        switch (type) {
            case GET_CODE:
                //  获取验证码
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/verification_codes";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/verification_codes";
                }
                break;
            case VERIFY_CODE:
                //  验证验证码
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/verification_codes/verify";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/verification_codes/verify";
                }
                break;
            // Other type values leave url unassigned here but still receive country_code.
            default:
                break;
        }
        // 国家代码
        addParams("country_code", "86");
    }
}
