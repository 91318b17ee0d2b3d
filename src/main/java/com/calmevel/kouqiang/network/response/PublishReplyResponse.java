/*
 * A reply with its author, floor_no, parent id, attachment, reaction counts, topic and nested
 * replies.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Reactions;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.ReplyAttachment;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishReplyResponse extends BaseResponse{
    public String id;
    public String body;
    public User user;
    public String floor_no;
    public String parent_id;
    public int replies_count;
    public ReplyAttachment attachment;
    /**
     * my_reaction and replies start as empty lists, so they are non-null on a new instance.
     */
    public List<String> my_reaction = new ArrayList<>();
    public Reactions reactions_count;
    public String ts; // 发帖时间
    public Topic topic;
    public List<Replies> replies = new ArrayList<>();
    /**
     * Transient, so it is skipped when the object is serialized, unlike floor_no.
     */
    public transient int floor;
}
