/*
 * Holds a reply's id, body, username and deleted flag; Serializable, with no logic.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class NotiReply implements Serializable {

    public String id;
    public String body;
    public String username;
    public boolean deleted;
}
