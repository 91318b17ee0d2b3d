/*
 * Event posted true by closeTopic and false by reOpenTopic on server success.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TopicCloseEvent implements IEvent {
    public boolean isClose;
    public TopicCloseEvent(boolean isClose){
        this.isClose=isClose;
    }
}
