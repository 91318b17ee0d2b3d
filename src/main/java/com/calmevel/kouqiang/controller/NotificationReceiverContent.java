/*
 * Holds a push payload as parsed from JSON by MyPushReceiver; extras, and the type inside it, may
 * be null.
 */
package com.calmevel.kouqiang.controller;

import java.io.Serializable;

public class NotificationReceiverContent implements Serializable {

    public String alert;
    public String title;
    public String badge;
    public String sound;
    public Extras extras;
    public String category;

    public class Extras implements Serializable{
        public String channel;
        public String topic_id;
        public String type;
    }
}
