/*
 * Holds an attachment's key and MetaData; path, type and isResend are transient, so Java
 * serialization does not keep them.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class MessageAttachment implements Serializable {

    public MetaData metadata;
    public String key;
    public transient String path;
    public transient String type;
    public transient boolean isResend = false;
}
