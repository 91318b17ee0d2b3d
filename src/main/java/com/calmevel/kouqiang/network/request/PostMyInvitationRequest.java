/*
 * Builds a POST request to the user's invitation_codes path, the same URL GetMyInvitationRequest
 * reads with GET.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class PostMyInvitationRequest extends BaseRequest {

    public PostMyInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/invitation_codes", KoalaRequestType.POST);
    }
}
