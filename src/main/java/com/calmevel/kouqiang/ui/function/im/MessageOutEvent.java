/*
 * Event that carries either a message or a unique id string; each constructor sets one of the two
 * fields and leaves the other null.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class MessageOutEvent implements IEvent {
    public ConversationMessage message;
    public String uniqueId;

    public MessageOutEvent(ConversationMessage message) {
        this.message = message;
    }

    public MessageOutEvent(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
