/*
 * Pairs an int icon value with a title; the constructor sets both, and the class is Serializable.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

public class ShareItem implements Serializable {
    public int icon;
    public String title;

    public ShareItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

}
