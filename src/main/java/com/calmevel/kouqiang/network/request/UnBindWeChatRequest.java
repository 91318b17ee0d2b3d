/*
 * Builds a DELETE request on the user unbind_wechat endpoint of the regular host, removing the
 * WeChat binding from the account.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class UnBindWeChatRequest extends BaseRequest {

    public UnBindWeChatRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_wechat", KoalaRequestType.DELETE);
    }
}
