/*
 * Holds one chat message; setMessageType maps the strings in_message and out_message to the marker
 * classes InMessage or OutMessage, which it stores in typeClass.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class ConversationMessage {

    public final static String IN_MESSAGE = "in_message";
    public final static String OUT_MESSAGE = "out_message";
    public boolean loading;
    public MessageAttachment attachment;
    public String id;
    public String unique_id;
    public User sender;
    public String channel;
    public String ts;
    public String media_type;
    public String text;
    public boolean failed;

    public boolean showTime;
    public Class typeClass;

    /**
     * Any other type string leaves typeClass unchanged, and a null type throws
     * NullPointerException from the string switch.
     */
    public void setMessageType(String type) {
        switch (type) {
            case IN_MESSAGE:
                typeClass = InMessage.class;
                break;
            case OUT_MESSAGE:
                typeClass = OutMessage.class;
                break;
        }
    }

    /**
     * Empty marker types that setMessageType stores in typeClass.
     */
    public static abstract class InMessage implements Serializable {

    }

    public static abstract class OutMessage implements Serializable {

    }
}
