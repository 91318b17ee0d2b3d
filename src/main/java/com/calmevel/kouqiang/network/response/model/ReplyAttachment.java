/*
 * Holds an attachment url, its type and its MetaData; fileName is transient and is not serialized.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class ReplyAttachment implements Serializable {
    public String url;
    public String type;
    public MetaData meta;
    public transient String fileName;
}
