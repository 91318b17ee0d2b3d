package com.calmevel.kouqiang.utils.eventbus;

/**
 * 消息事件
 */
public interface IEvent
{
}
