/*
 * Event holding an int position, visible only to code in the same package.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class LoadAttachmentEvent implements IEvent {
    int position;

    public LoadAttachmentEvent(int position) {
        this.position = position;
    }
}
