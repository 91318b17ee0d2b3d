/*
 * Event-bus message carrying one flag, isShow, fixed at construction.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class FabShowEvent implements IEvent {
    public boolean isShow;

    public FabShowEvent(boolean show) {
        isShow = show;
    }
}
