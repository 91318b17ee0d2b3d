/*
 * Empty marker event that NewFragment posts when newer topics arrive.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class NewTopicEvent implements IEvent {

    public NewTopicEvent() {
    }
}
