/*
 * Carries no fields; posting an instance is itself the whole signal.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

/**
 * 全部消息的已读未读
 */

public class MessageReadEvent implements IEvent {

    public MessageReadEvent() {

    }
}
