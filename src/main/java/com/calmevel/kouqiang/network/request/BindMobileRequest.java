/*
 * Builds a POST request that binds a mobile number, and starts its parameters with a country_code
 * set to 86.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BindMobileRequest extends BaseRequest {

    public BindMobileRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/bind_mobile", KoalaRequestType.POST);
        addParams("country_code", "86");
    }
}
