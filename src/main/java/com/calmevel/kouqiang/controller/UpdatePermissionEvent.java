/*
 * Marker event-bus message with no fields; only its type carries meaning.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class UpdatePermissionEvent implements IEvent {
}
