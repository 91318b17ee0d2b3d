/*
 * Describes a topic; counts and ts are strings, and board and user start as new empty objects, so
 * they are non-null until replaced.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class Topic implements Serializable {

    public String id;
    public String title;
    public String kind;
    public String replies_count;
    public String excerpt;
    public String attachment_url;
    public String attachment_type;
    public String board_id;
    public String views_count;
    public boolean deleted;
    public String ts;
    public Board board = new Board();
    public User user = new User();
}
