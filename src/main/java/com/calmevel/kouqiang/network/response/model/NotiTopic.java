/*
 * Holds a topic's id, title and deleted flag, plus an attachment url and type, all as plain
 * fields.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class NotiTopic implements Serializable {

    public String id;
    public String title;
    public boolean deleted;
    public String attachment_url;
    public String attachment_type;
}
