/*
 * Event that carries a closed flag, a favorited flag and two string ids, set once in the
 * constructor, for the app's event bus.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class MenuSetEvent implements IEvent {

    public boolean closed;
    public boolean favorited;
    public String boardId;
    public String ownId;


    public MenuSetEvent(boolean closed, boolean favorited, String boardId, String ownId) {
        this.closed = closed;
        this.favorited = favorited;
        this.boardId = boardId;
        this.ownId = ownId;
    }
}
