/*
 * Marker event with no data, posted through the app's event bus.
 */
package com.calmevel.kouqiang.ui.function.im;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class SmoothListEvent implements IEvent {
}
