/*
 * Describes a board with its counts and moderators; it is Serializable, but the transient flags
 * and today_unread are skipped by Java serialization, so they come back as false or 0 after a
 * round trip.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.AvatarResponse;

import java.io.Serializable;
import java.util.List;

public class Board implements Serializable {

    public String id;
    public String name;
    public String description;
    public AvatarResponse image;
    public List<User> moderators;
    public int replies_count;
    public transient boolean select;
    public transient boolean delete;

    public transient boolean read;
    public transient boolean create;
    public transient boolean update;

    public int topics_count;
    public int today_topics_count;//今日帖子数
    public transient int today_unread;// 未读
}
