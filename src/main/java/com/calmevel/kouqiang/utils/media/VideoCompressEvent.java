/*
 * Event object carrying only whether a video compression succeeded.
 */
package com.calmevel.kouqiang.utils.media;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class VideoCompressEvent implements IEvent{
    public boolean success;
    public VideoCompressEvent(boolean success){
        this.success = success;
    }
}
