/*
 * Token exchange result with access and refresh tokens, ids and scope, or errcode and errmsg;
 * every field is a string.
 */
package com.calmevel.kouqiang.network.response;

public class WXAccessTokenResponse extends BaseResponse{
    public String access_token;
    public String expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;
    public String errcode;
    public String errmsg;
}
