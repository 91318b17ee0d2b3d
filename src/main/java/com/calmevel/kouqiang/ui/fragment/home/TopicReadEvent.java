/*
 * Event-bus message that carries one Topic; it implements IEvent so it can be posted to
 * subscribers.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TopicReadEvent implements IEvent {
    public Topic topic;

    public TopicReadEvent(Topic topic) {
        this.topic = topic;
    }
}
