/*
 * Builds a POST username-validation request by assigning the inherited url and method fields; both
 * branches use the main host, and MainApplication.isHub only adds a /hub path segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class NicknameRequest extends BaseRequest {

    public NicknameRequest() {
        if (MainApplication.isHub) {
            url = NetworkConstants.getInstance().getHost() + "/v1/hub/validates/username";
        } else {
            url = NetworkConstants.getInstance().getHost() + "/v1/validates/username";
        }
        method = KoalaRequestType.POST;
    }
}
