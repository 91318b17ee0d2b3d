/*
 * Invitation entries read from invitation_codes, plus a Meta; both fields start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Invitation;
import com.calmevel.kouqiang.network.response.model.Meta;

import java.util.List;

public class GetMyInvitationResponse extends BaseResponse{
    public List<Invitation> invitation_codes;
    public Meta meta;
}
