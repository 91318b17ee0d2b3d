/*
 * Event carrying the id of a topic that deleteTopic removed on success.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TopicDeleteEvent implements IEvent {
    public String topicId;
    public TopicDeleteEvent(String topicId){
        this.topicId=topicId;
    }
}
