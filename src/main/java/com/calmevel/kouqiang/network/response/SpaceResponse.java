/*
 * Space details including member count, webmaster and join question, with clone converting them
 * into the Space model.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.network.response.model.User;

public class SpaceResponse extends BaseResponse{
    public String id;
    public String name;
    public String identifier;//唯一标识符
    public String description;//圈子描述
    public String users_count;
    public String join_mode;//加入方式
    public AvatarResponse icon;
    public User webmaster;
    public Space.SpaceQuestion question;
    public String created_ts;

    // 转Space
    @Override
    public Space clone() {
        // Overrides Object.clone but returns a new Space, not a SpaceResponse; icon, webmaster and
        // question are shared references, and unRead is reset to 0.
        Space space = new Space();
        space.id = id;
        space.name = name;
        space.icon = icon;
        space.description = description;
        space.identifier = identifier;
        space.created_ts = created_ts;
        space.webmaster = webmaster;
        space.question = question;
        space.join_mode = join_mode;
        space.users_count = users_count;
        space.unRead = 0;
        return space;
    }
}
