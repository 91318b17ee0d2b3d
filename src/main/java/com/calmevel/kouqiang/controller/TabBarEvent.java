/*
 * Asks HomeActivity to open the fragment or publish screen named by fragmentName; isNoti also
 * recolours the notify tab.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TabBarEvent implements IEvent {
    public String fragmentName;
    public boolean isNoti;
    public TabBarEvent(String fragmentName, boolean isNoti){
        this.fragmentName = fragmentName;
        this.isNoti = isNoti;
    }
}
