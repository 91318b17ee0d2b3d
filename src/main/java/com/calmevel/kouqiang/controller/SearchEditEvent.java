/*
 * Event-bus message that carries one string of search text to its subscribers.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class SearchEditEvent implements IEvent {
    public String text;
    public SearchEditEvent(String text){
        this.text = text;
    }
}
