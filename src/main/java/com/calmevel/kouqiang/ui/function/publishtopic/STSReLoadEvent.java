/*
 * Marker event implementing the eventbus IEvent interface; it carries no fields, only its type.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class STSReLoadEvent implements IEvent {
}
