/*
 * Builds a PATCH avatar-update request by assigning the inherited url and method fields;
 * MainApplication.isHub, read at construction, switches to the hub host and /v1/hub path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class AvatarRequest extends BaseRequest {

    public AvatarRequest() {
        if (MainApplication.isHub) {
            url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/user/set_avatar";
        } else {
            url = NetworkConstants.getInstance().getHost() + "/v1/user/set_avatar";
        }
        method = KoalaRequestType.PATCH;
    }
}
