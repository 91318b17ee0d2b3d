/*
 * Builds a PATCH request that changes the account's phone number and starts its parameters with a
 * country_code set to 86.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class ChangePhoneNumberRequest extends BaseRequest {

    public ChangePhoneNumberRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/change_phone_number", KoalaRequestType.PATCH);
        addParams("country_code", "86");
    }
}
