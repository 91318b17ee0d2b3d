/*
 * Derives a fixed tag from a display title by comparing the title with four string resources.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

import java.io.Serializable;

public class SettingItem implements Serializable {
    public String title;
    public boolean isBind;
    public String tag;

    /**
     * Compares title in turn with the phone, wechat, weibo and clean_cache strings; the first
     * match sets tag, no match leaves tag null, and a null title throws NullPointerException.
     */
    public SettingItem(String title) {
        this.title = title;
        if (title.equals(MainApplication.getApp().getResources().getString(R.string.phone))) {
            this.tag = "mobile";
        } else if (title.equals(MainApplication.getApp().getResources().getString(R.string.wechat))) {
            this.tag = "wechat";
        } else if (title.equals(MainApplication.getApp().getResources().getString(R.string.weibo))) {
            this.tag = "weibo";
        } else if (title.equals(MainApplication.getApp().getResources().getString(R.string.clean_cache))) {
            this.tag = "clear_cache";
        }
    }

}
