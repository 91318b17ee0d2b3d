/*
 * Holds a board's id, name and deleted flag for use inside NotificationContent.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class NotiBoard implements Serializable {

    public String id;
    public String name;
    public boolean deleted;
}
