/*
 * Builds a GET request for the user's invitation codes; PostMyInvitationRequest sends POST to the
 * same path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class GetMyInvitationRequest extends BaseRequest {

    public GetMyInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/invitation_codes", KoalaRequestType.GET);
    }
}
