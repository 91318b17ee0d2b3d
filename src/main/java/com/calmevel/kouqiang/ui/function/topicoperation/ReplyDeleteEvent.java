/*
 * Event carrying the id of a reply that deleteReply removed on the server.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class ReplyDeleteEvent implements IEvent {
    public String replyId;
    public ReplyDeleteEvent(String replyId){
        this.replyId=replyId;
    }
}
