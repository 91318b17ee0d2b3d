/*
 * Reports whether any of a set of runtime permissions is still not granted, checked against the
 * application context.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions.
 */
public class PermissionsChecker {

    private final Context mContext;

    public PermissionsChecker(Context context) {
        // Holding the application context keeps the checker from referencing a passed activity.
        mContext = context.getApplicationContext();
    }

    /**
     * True when any of the permissions is not granted.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        // An empty permission list gives false.
        return false;
    }
}
