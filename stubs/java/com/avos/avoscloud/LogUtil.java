// Stand-in for LeanCloud's LogUtil (no registry serves the SDK).
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
    public static class log {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
