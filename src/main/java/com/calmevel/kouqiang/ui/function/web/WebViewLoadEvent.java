/*
 * Empty event type implementing IEvent; it carries no fields, so only its class identifies it.
 */
package com.calmevel.kouqiang.ui.function.web;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class WebViewLoadEvent implements IEvent {
}
