/*
 * Gathers what a notification may refer to: a topic, a board, parent, main and child replies, a
 * username, a reaction and end_ts held as a long.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class NotificationContent implements Serializable {

    public Topic topic;
    public NotiBoard board;
    public Replies parent_reply;
    public Replies reply;
    public Replies child_reply;
    public String username;

    public String reaction;
    public long end_ts; //	解封时间
}
