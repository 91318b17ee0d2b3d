/*
 * Builds a POST request to the user's bind_weibo endpoint on the main host, with no parameters set
 * here.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BindWeiBoRequest extends BaseRequest {

    public BindWeiBoRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/bind_weibo", KoalaRequestType.POST);
    }

}
