// Stand-in for LeanCloud's PushService (no registry serves the SDK).
package com.avos.avoscloud;

import android.content.Context;

public class PushService {
    static Class<?> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<?> cls) {
        defaultPushCallback = cls;
    }
}
