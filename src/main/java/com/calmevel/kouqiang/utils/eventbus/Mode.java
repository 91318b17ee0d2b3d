package com.calmevel.kouqiang.utils.eventbus;

/**
 * 订阅消息方式
 */
public enum Mode
{
    /**
     * 全局独立
     */
    singleTask,
    /**
     * 跟随UI类
     */
    standard
}
