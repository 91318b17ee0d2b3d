/*
 * Basic space details: id, identifier, name, description, join mode, icon and creation time.
 */
package com.calmevel.kouqiang.network.response;

public class SpaceInfoResponse extends BaseResponse{
    public String id;
    public String identifier;//唯一标识符
    public String name;
    public String description;//圈子描述
    public String join_mode;//加入方式
    public AvatarResponse icon;
    public String created_ts;
}
