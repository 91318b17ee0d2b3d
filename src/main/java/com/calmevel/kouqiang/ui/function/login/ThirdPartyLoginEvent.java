/*
 * An event for the app's event bus that carries the result of a third-party sign-in: a method
 * code, access and refresh tokens, a unionid, a nickname and a header image URL.
 */
package com.calmevel.kouqiang.ui.function.login;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class ThirdPartyLoginEvent implements IEvent {
    public int method;
    public String access_token;
    public String refresh_token;
    public String unionid;
    /**
     * nickname and headerUrl have package-private access, so only classes in this package can read
     * them.
     */
    String nickname;
    String headerUrl;

    public ThirdPartyLoginEvent(int method, String access_token, String refresh_token, String unionid, String nickname, String headerUrl) {
        this.method = method;
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.unionid = unionid;
        this.nickname = nickname;
        this.headerUrl = headerUrl;
    }
}
