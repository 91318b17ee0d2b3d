/*
 * Title watcher's verdict: ready is true only for a trimmed title of 4–50 characters.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class PublishReadyEvent implements IEvent {

    public boolean ready;
    public PublishReadyEvent(boolean ready) {
        this.ready = ready;
    }

}
