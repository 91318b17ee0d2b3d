/*
 * Two settings: whether invitation codes are enabled, and an app address string.
 */
package com.calmevel.kouqiang.network.response;

public class InvitationResponse extends BaseResponse{

    public boolean enable_invitation_code;
    public String  myapp_url;
}
