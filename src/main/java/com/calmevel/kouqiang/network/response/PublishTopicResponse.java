/*
 * A topic with title, body, excerpt, attachment address and type, counts, board, author, favorite
 * flag and reactions.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.Reactions;
import com.calmevel.kouqiang.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishTopicResponse extends BaseResponse {
    public String id;
    public String title;
    public String body;
    public String excerpt;
    public String attachment_url;
    public String attachment_type;
    public int replies_count;
    public Board board;
    public User user;
    public boolean favorited;
    /**
     * Only my_reaction has a default, an empty list; the other references start null.
     */
    public List<String> my_reaction = new ArrayList<>();
    public int views_count;
    public Reactions reactions_count;
    public String ts;

}
