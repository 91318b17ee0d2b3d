/*
 * Describes a Space with its icon, question and webmaster; the constructor sets icon to a new
 * AvatarResponse, created_ts to "0" and unRead to 0, so these fields start defined.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.AvatarResponse;

import java.io.Serializable;

public class Space implements Serializable {

    public Space() {
        this.icon = new AvatarResponse();
        this.created_ts = "0";
        this.unRead = 0;
    }

    //显示的图标大小
    public transient int bannerSize;
    public String join_mode;
    //圈子名称
    public String name;
    public String users_count;
    public AvatarResponse icon;
    //圈子id
    public String id;
    public String description;
    public String identifier;
    //问答
    public SpaceQuestion question;
    public transient String shareUrl;
    public transient boolean isLoading;
    public transient boolean myCreated;
    public User webmaster;
    // 加入圈子日期
    public String created_ts;
    public int unRead;

    /**
     * As a non-static inner class, each SpaceQuestion needs an enclosing Space, and serializing
     * one also writes that Space.
     */
    public class SpaceQuestion implements Serializable {
        public String content;
        public String id;
    }
}
