package com.calmevel.kouqiang.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: on a device the installer sets nativeLibraryDir for SoLoader; Robolectric leaves it null. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, int flags) {
    }
}
