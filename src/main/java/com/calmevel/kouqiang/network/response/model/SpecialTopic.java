/*
 * Holds an id, a name and an AvatarResponse image.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.AvatarResponse;

public class SpecialTopic {

    public String id;
    public String name;
    public AvatarResponse image;
}
