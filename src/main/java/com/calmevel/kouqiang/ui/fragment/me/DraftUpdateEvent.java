/*
 * Carries no data; DraftsActivity posts it after the last draft is deleted and also listens for
 * it.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class DraftUpdateEvent implements IEvent {
}
