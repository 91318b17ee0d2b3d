package com.calmevel.kouqiang.network.response;

import java.util.List;

public class WXUserInfoResponse extends BaseResponse{
    /**
     * openid	用户唯一标识
     nickname	姓名（不唯一）
     sex	性别（1为男，2为女）
     province	省份
     city	所在城市
     country	国家，中国为CN
     headimgurl	用户头像（用户没有头像时该项为空）
     privilege	微信特权
     unionid	微信用户唯一标识，同一个用户，平台注册后获取到的 unionid 是唯一的
     language	微信语言类型，对应的有简体中文 (zh_CN)、繁体中文 (zh_TW)、英文 (en)
     errcode	可选参数，错误代码
     errmsg	可选参数，错误信息
     */

    public String openid;
    public String nickname;
    /**
     * Held as text, so compare with "1" or "2", not with numbers.
     */
    public String sex;//性别 1 男 2 女
    /**
     * Raw List; element type is unchecked.
     */
    public List privilege;
    public String unionid;
    public String language;//zh_CN 简体中文
    public String province;//省份
    public String headimgurl;//头像
    public String country;//国家
    public String  city;//城市
    public String errcode;
    public String errmsg;
}
