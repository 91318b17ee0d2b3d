/*
 * Event-bus message carrying one read flag, which HomeActivity uses to hide or show the tab badge.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class MessageComeEvent implements IEvent {
    public boolean isRead;
    public MessageComeEvent(boolean isRead){
        this.isRead = isRead;
    }
}
