/*
 * Event bus payload with access token, refresh token and unionid, passed to the constructor in
 * that order, which differs from the field order.
 */
package com.calmevel.kouqiang.ui.function.login;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

public class BindWxEvent implements IEvent {
  public String unionid;
  public String access_token;
  public String refresh_token;
  public BindWxEvent(String access_token, String refresh_token, String unionid){
    this.access_token = access_token;
    this.refresh_token = refresh_token;
    this.unionid = unionid;
  }
}
