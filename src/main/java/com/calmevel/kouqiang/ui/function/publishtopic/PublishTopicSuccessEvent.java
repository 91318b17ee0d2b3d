/*
 * Posted on EventBus by TopicBoardSelectActivity after the server accepts a new topic, carrying
 * the returned TopicDetailResponse.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class PublishTopicSuccessEvent implements IEvent {

    public TopicDetailResponse response;
    public PublishTopicSuccessEvent(TopicDetailResponse response) {
        this.response = response;
    }
}
