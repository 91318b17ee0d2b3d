/*
 * Builds a POST request to the check_invitation_codes endpoint; no parameters are added in the
 * constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class CheckInvitationRequest extends BaseRequest {

    public CheckInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/check_invitation_codes", KoalaRequestType.POST);
    }
}
