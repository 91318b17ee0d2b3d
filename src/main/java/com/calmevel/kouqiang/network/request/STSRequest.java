/*
 * Builds a POST request to the user's Aliyun STS token endpoint on the regular host, with no
 * parameters added here.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class STSRequest extends BaseRequest {

    public STSRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/aliyun_sts_token", KoalaRequestType.POST);
    }
}
