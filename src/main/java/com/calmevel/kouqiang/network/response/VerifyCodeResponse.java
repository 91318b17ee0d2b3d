/*
 * Verification result reduced to a single verified flag.
 */
package com.calmevel.kouqiang.network.response;

public class VerifyCodeResponse extends BaseResponse{
    public boolean verified;
}
