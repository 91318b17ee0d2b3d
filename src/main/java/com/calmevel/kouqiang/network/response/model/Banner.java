/*
 * Plain holder for one banner: an ad flag, texts, an image and a Jumpable target, with no logic.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.AvatarResponse;

public class Banner {

    public boolean ad;
    public String title;
    public String banner_type;
    public String subtitle;
    public AvatarResponse image;
    public Jumpable jumpable;
}
