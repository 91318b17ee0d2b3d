// Stand-in for LeanCloud's AVAnalytics (no registry serves the SDK).
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    public static void enableCrashReport(Context context, boolean enable) {
    }
}
