/*
 * Event carrying one message that downloadMedia handled with fromFaye set, posted once its media,
 * if any, has downloaded.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class IMFayeEvent implements IEvent {

    public ConversationMessage message;

    public IMFayeEvent(ConversationMessage message) {
        this.message = message;
    }
}
