/*
 * Holds one topic draft, which TopicDatabase stores as JSON; date is the creation time in seconds,
 * written as a float string.
 */
package com.calmevel.kouqiang.persistence;

import java.io.Serializable;
import java.util.List;

public class TopicDraft implements Serializable {
    public String draftId;
    public String date = String.valueOf(System.currentTimeMillis() / 1000f);
    public String boardId;
    public String boardName;
    public String title;
    public String topicId;
    public List<TopicDraftContent> contents;
}
