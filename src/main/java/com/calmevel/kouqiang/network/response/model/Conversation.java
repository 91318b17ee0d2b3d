/*
 * Describes a chat conversation; getTop_message supplies a placeholder message when none was set,
 * so callers always get a non-null message.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

public class Conversation {

    public String channel;
    public User partner;
    public String read_ts;
    public ConversationMessage top_message;
    public int unread_count;

    /**
     * With no message set, builds a text message from the no_pl_message resource whose ts is the
     * current time in whole seconds, e.g. 12345678 ms gives "12345", and stores it so later calls
     * return that same object.
     */
    public ConversationMessage getTop_message() {
        if (top_message == null) {
            top_message = new ConversationMessage();
            top_message.text = MainApplication.getApp().getString(R.string.no_pl_message);
            top_message.ts = String.valueOf(System.currentTimeMillis() / 1000);
            top_message.media_type = "text";
            return top_message;
        } else {
            return top_message;
        }
    }
}
