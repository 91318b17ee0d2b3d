/*
 * Nickname check result: a validate flag plus a code string.
 */
package com.calmevel.kouqiang.network.response;

public class NicknameResponse extends BaseResponse {
    public boolean validate;
    public String code;
}
