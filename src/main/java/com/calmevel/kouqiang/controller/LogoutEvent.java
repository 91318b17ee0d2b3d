/*
 * Field-less event-bus message; HomeActivity clears the session and opens login on it.
 */
package com.calmevel.kouqiang.controller;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class LogoutEvent implements IEvent {
}
