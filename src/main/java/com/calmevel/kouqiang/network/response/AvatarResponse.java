/*
 * Response carrying one image address, reused for avatars, board images and space icons.
 */
package com.calmevel.kouqiang.network.response;

public class AvatarResponse extends BaseResponse {
    public String url;
}
