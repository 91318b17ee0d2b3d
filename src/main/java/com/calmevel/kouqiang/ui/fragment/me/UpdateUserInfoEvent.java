package com.calmevel.kouqiang.ui.fragment.me;

import com.calmevel.kouqiang.utils.eventbus.IEvent;

/**
 * Descrition: 刷新用户资料
 */
public class UpdateUserInfoEvent implements IEvent {
}
