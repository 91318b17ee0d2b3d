/*
 * An IEvent pairing a chosen User with an int tag, both held in public fields set by the
 * constructor.
 */
package com.calmevel.kouqiang.ui.function.mention;

import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class AtChooseEvent implements IEvent {
    public User user;
    public int tag;

    public AtChooseEvent(User user, int tag) {
        this.user = user;
        this.tag = tag;
    }
}
