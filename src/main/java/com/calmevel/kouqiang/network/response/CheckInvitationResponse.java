/*
 * Result of an invitation check, reduced to one available flag.
 */
package com.calmevel.kouqiang.network.response;

public class CheckInvitationResponse extends BaseResponse{
    public boolean available;
}
