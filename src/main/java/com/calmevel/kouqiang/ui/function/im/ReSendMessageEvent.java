/*
 * Event carrying a conversation message that should be sent again, posted through the app's event
 * bus.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class ReSendMessageEvent implements IEvent{

    public ConversationMessage message;

    public ReSendMessageEvent(ConversationMessage message) {
        this.message = message;
    }
}
