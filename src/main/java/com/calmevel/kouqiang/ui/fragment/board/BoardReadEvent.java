package com.calmevel.kouqiang.ui.fragment.board;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

/**
 * Posted when a board page is left, so the board list recounts its unread topics. It carries no
 * data.
 */
public class BoardReadEvent implements IEvent {
}
