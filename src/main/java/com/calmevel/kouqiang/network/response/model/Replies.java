/*
 * Models a reply that can carry nested replies; clone copies a PublishReplyResponse into a new
 * Replies, then setTypeClass marks it as ParentReply or ChildReply through typeClass. The lists
 * start empty so callers can add to them without null checks, though clone replaces them with the
 * response's own lists.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.PublishReplyResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Replies implements Serializable {

    public static final String PARENT_REPLY = "parent_reply";
    public static final String CHILD_REPLY = "child_reply";

    public String id;
    public String body;
    public String ts;
    public String parent_id;
    public int replies_count;
    public Reactions reactions_count;
    public List<String> my_reaction = new ArrayList<>();
    public Topic topic;
    public User user;
    public List<Replies> replies = new ArrayList<>();
    public Class typeClass;

    public transient int floor;
    public String floor_no;
    //发送帖子时
    public ReplyAttachment attachment;
    //删除回复
    public boolean deleted;


    /**
     * Unknown type strings leave typeClass as it was, which is null on a fresh object, and a null
     * type throws NullPointerException.
     */
    public void setTypeClass(String type) {
        switch (type) {
            case PARENT_REPLY:
                typeClass = ParentReply.class;
                break;
            case CHILD_REPLY:
                typeClass = ChildReply.class;
                break;
        }
    }

    public static abstract class ParentReply {

    }

    public static abstract class ChildReply {

    }

    /**
     * Assigns references, so the lists, Topic, User and attachment are shared with prr and a
     * change through either object shows in both; deleted stays false.
     */
    public static Replies clone(PublishReplyResponse prr, String type) {
        Replies replies = new Replies();
        replies.id = prr.id;
        replies.body = prr.body;
        replies.ts = prr.ts;
        replies.parent_id = prr.parent_id;
        replies.replies_count = prr.replies_count;
        replies.reactions_count = prr.reactions_count;
        replies.user = prr.user;
        replies.my_reaction = prr.my_reaction;
        replies.replies = prr.replies;
        replies.topic = prr.topic;
        replies.floor = prr.floor;
        replies.floor_no = prr.floor_no;
        replies.attachment = prr.attachment;
        replies.setTypeClass(type);
        return replies;
    }
}
