/*
 * Full topic detail with two conversions: the static clone copies a topic and tags the copy with a
 * marker class chosen from a type string, and cloneTopic turns it into the Topic model. The marker
 * classes are empty abstract types used here only as values of typeClass, and TOPIC_HEADER,
 * TOPIC_BODY and TOPIC_FOOTER are the strings that select them. Copies share user, board, reaction
 * counts and reaction lists with their source.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.Reactions;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.network.response.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopicDetailResponse extends BaseResponse implements Serializable{
    public String id;
    public String title;
    public String body;
    public String excerpt;
    public String attachment_url;
    public String attachment_type;
    public User user;
    public Board board = new Board();
    public int replies_count;
    public int views_count;
    public boolean favorited;
    public boolean closed;
    public String ts;//话题发表时间
    public List<String> my_reactions = new ArrayList<>();
    public Reactions reactions_count;

    public static final String TOPIC_HEADER = "header";
    public static final String TOPIC_BODY = "body";
    public static final String TOPIC_FOOTER = "footer";


    /**
     * Holds TopicHeader, TopicBody or TopicFooter after clone, or stays null for any other type
     * string.
     */
    public Class typeClass;

    private void setTypeClass(String type) {
        // A null type throws here, since switching on a null String fails; unknown strings leave
        // typeClass unchanged.
        switch (type) {
            case TOPIC_HEADER:
                typeClass = TopicHeader.class;
                break;
            case TOPIC_BODY:
                typeClass = TopicBody.class;
                break;
            case TOPIC_FOOTER:
                typeClass = TopicFooter.class;
                break;
        }
    }




    public abstract static class TopicHeader {

    }

    public abstract static class TopicBody {

    }

    public abstract static class TopicFooter {

    }

    public static TopicDetailResponse clone(TopicDetailResponse topic, String type) {
        TopicDetailResponse mTopic = new TopicDetailResponse();
        mTopic.id = topic.id;
        mTopic.title = topic.title;
        mTopic.body = topic.body;
        mTopic.excerpt = topic.excerpt;
        mTopic.attachment_type = topic.attachment_type;
        mTopic.attachment_url = topic.attachment_url;
        mTopic.replies_count = topic.replies_count;
        mTopic.views_count = topic.views_count;
        mTopic.favorited = topic.favorited;
        mTopic.closed = topic.closed;
        mTopic.ts = topic.ts;
        // The source's user, board, reactions_count and my_reactions references end up in the
        // copy, so both objects share them.
        mTopic.user = new User();
        mTopic.user = topic.user;
        mTopic.board = new Board();
        mTopic.board = topic.board;
        mTopic.reactions_count = new Reactions();
        mTopic.reactions_count= topic.reactions_count;
        mTopic.my_reactions= new ArrayList<>();
        mTopic.my_reactions= topic.my_reactions;
        mTopic.setTypeClass(type);
        return mTopic;
    }

    // 转Topic
    public Topic cloneTopic() {
        // Carries id, title, excerpt, attachment fields, counts, ts, user and board; body,
        // favorited, closed and reactions are left out.
        Topic mTopic = new Topic();
        mTopic.id = id;
        mTopic.title = title;
        mTopic.excerpt = excerpt;
        mTopic.attachment_type = attachment_type;
        mTopic.attachment_url = attachment_url;
        // Counts become strings, for example 12 turns into "12".
        mTopic.replies_count = String.valueOf(replies_count);
        mTopic.views_count = String.valueOf(views_count);
        mTopic.ts = ts;
        mTopic.user = new User();
        mTopic.user = user;
        mTopic.board = new Board();
        mTopic.board = board;
        return mTopic;
    }

}
