/*
 * Event-bus message about an incoming notification; MyPushReceiver sets type from the payload
 * extras, and HomeActivity reads only isRead.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class NotifyComeEvent implements IEvent {
    public boolean isRead;
    public String type;
    /**
     * Leaves type null.
     */
    public NotifyComeEvent(boolean isRead){
        this.isRead = isRead;
    }
    public NotifyComeEvent(boolean isRead, String type){
        this.isRead = isRead;
        this.type = type;
    }
}
