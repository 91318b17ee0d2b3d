/*
 * Event posted true after starring, false after unstarring succeeds; carries no topic id.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class TopicFavoriteEvent implements IEvent {
    public boolean isFavorite;
    public TopicFavoriteEvent(boolean isFavorite){
        this.isFavorite=isFavorite;
    }
}
