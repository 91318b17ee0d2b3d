/*
 * Event-bus message whose isShow flag holds the showStatus given to its constructor.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class SearchShowEvent implements IEvent {
    public boolean isShow;
    public SearchShowEvent(boolean showStatus){
        this.isShow = showStatus;
    }
}
