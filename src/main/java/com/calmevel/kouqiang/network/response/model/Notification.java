/*
 * Holds one notification: its id, ts, kind, the notifying User and a NotificationContent.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class Notification implements Serializable {

    public String id;
    public String ts;
    public String kind;
    public User notifier;
    public NotificationContent content;
}
