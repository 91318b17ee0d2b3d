/*
 * Three execution places a handler can be assigned: background, synchronous or main.
 */
package com.calmevel.kouqiang.utils.eventbus;

/**
 * 事件执行位置
 */
public enum HandleType {
    background,
    synchronous,
    main
}
