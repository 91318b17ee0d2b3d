/*
 * User id, screen name and large avatar address; all three start null.
 */
package com.calmevel.kouqiang.network.response;

public class WBAccessInfoResponse extends BaseResponse{
    public String id;
    public String screen_name;
    public String avatar_large;

}
