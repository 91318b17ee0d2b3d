/*
 * Marker event with no fields, made for the event bus through IEvent.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class CloseKeyboardEvent implements IEvent {
}
