/*
 * Session data: user profile, counts, access token, avatar and linked login methods, with helpers
 * for a mobile-binding check and conversion to User.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.network.response.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SessionResponse extends BaseResponse implements Serializable {
    /**
     * String fields default to empty and object fields are pre-built, so a new instance holds no
     * null references.
     */
    public String id = "";//用户 id
    public String username = "";//用户昵称
    public int level;//用户等级
    public String level_string = "";//用户等级
    public String bio = "";//个人简介
    public String phone_number = "";//用户手机号
    public String country_code = "";//手机号对应的国家代码
    public String push_id = "";//推送 id
    public Token access_token = new Token();
    public AvatarResponse avatar = new AvatarResponse();
    public long ban_end_ts;// 解禁时间
    public int badges;//勋章数量
    public List<String> login_methods = new ArrayList<>();//绑定的第三方登录类型
    public int topics_count;//话题数量
    public int replies_count;//评论数量

    public boolean isBindMobile() {
        // True only when login_methods contains the exact, case-sensitive string mobile.
        return login_methods.contains("mobile");
    }

    public User cloneUser() {
        // Copies only id, avatar, username and badges; avatar is shared, not copied.
        User mUser = new User();
        mUser.id = id;
        mUser.avatar = avatar;
        mUser.username = username;
        mUser.badges = badges;
        return mUser;
    }
}
