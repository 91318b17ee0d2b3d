/*
 * Builds a GET request to /v1/settings on the main host; the constructor adds no parameters.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class InvitationRequest extends BaseRequest {

    public InvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/settings", KoalaRequestType.GET);
    }
}
