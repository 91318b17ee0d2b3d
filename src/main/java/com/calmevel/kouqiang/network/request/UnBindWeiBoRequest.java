/*
 * Builds a DELETE request on the user unbind_weibo endpoint of the regular host, removing the
 * Weibo binding from the account.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class UnBindWeiBoRequest extends BaseRequest {

    public UnBindWeiBoRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_weibo", KoalaRequestType.DELETE);
    }
}
