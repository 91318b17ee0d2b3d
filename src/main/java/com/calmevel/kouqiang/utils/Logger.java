package com.calmevel.kouqiang.utils;

import android.util.Log;

/**
 * Log wrapper that accepts a null message.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
