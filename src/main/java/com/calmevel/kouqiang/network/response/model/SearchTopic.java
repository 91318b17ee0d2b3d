/*
 * Mirrors Topic with an extra body text; counts are strings, and board and user start as new empty
 * objects, so they are non-null until replaced.
 */
package com.calmevel.kouqiang.network.response.model;

public class SearchTopic {

    public String replies_count;
    public String body;
    public String id;
    public String views_count;
    public String title;
    public String kind;
    public boolean deleted;
    public String board_id;
    public String ts;
    public String excerpt;
    public Board board = new Board();
    public User user = new User();
    public String attachment_url;
    public String attachment_type;

}
