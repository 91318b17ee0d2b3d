/*
 * Event that wraps one Replies object in a public field so a published reply can be sent over the
 * app's event bus.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class ReplyPublishEvent implements IEvent {
    public Replies reply;

    public ReplyPublishEvent(Replies reply) {
        this.reply = reply;
    }
}
