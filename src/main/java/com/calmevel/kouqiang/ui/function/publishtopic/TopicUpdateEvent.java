/*
 * Implements the eventbus IEvent type to carry one TopicDetailResponse, set by the constructor and
 * read from the public response field.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TopicUpdateEvent implements IEvent {

    public TopicUpdateEvent(TopicDetailResponse response) {
        this.response = response;
    }
    public TopicDetailResponse response;
}
