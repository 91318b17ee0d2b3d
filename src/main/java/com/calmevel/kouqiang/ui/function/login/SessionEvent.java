/*
 * An event for the app's event bus that carries a single login flag, set when it is constructed.
 */
package com.calmevel.kouqiang.ui.function.login;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class SessionEvent implements IEvent {
    public boolean isLogin;

    public SessionEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }
}
