// Stand-in for LeanCloud's AVOSCloud (no registry serves the SDK; pushes arrive as local broadcasts).
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
    }

    public static void setDebugLogEnabled(boolean enable) {
    }
}
