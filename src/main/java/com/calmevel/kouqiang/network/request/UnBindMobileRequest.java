/*
 * Builds a DELETE request on the user unbind_mobile endpoint of the regular host, removing the
 * phone binding from the account.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class UnBindMobileRequest extends BaseRequest {

    public UnBindMobileRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_mobile", KoalaRequestType.DELETE);
    }
}
