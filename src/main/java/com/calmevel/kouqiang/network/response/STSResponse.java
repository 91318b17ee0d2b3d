/*
 * Temporary access key, secret and token with expiration, plus session name and storage bucket,
 * area and directory.
 */
package com.calmevel.kouqiang.network.response;

public class STSResponse extends BaseResponse{

    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String expiration;

    public String session_name;
    public String oss_bucket_name;
    public String oss_area;
    public String oss_dir_name;
}
