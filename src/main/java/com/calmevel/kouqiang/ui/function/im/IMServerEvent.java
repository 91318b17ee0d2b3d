/*
 * Event IMController posts bare when a paged sync finishes, or with a message from another sender
 * once its media is ready.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class IMServerEvent implements IEvent {
    public IMServerEvent() {
    }

    public ConversationMessage message;

    public IMServerEvent(ConversationMessage message) {
        this.message = message;
    }
}
