/*
 * Device, app and connectivity queries: a device id from PreferencesStore, device name and OS
 * strings from Build, and the app's version name. It also converts seconds to milliseconds, reads
 * the current time, checks network availability and checks whether the soft keyboard is active for
 * a view. The methods are independent and keep no state of their own.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calmevel.kouqiang.MainApplication;

public class SystemUtils {

    public static String getDeviceId() {
        return PreferencesStore.getInstance().getDeviceId();
    }


    public static String getDeviceName() {
        return Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL;
    }

    /**
     * sdk版本&系统版本
     */
    public static String getDeviceSystem() {
        return "SDK-" + Build.VERSION.SDK_INT + "_SYSTEM-" + Build.VERSION.RELEASE;
    }

    /**
     * 获取App版本号
     */
    public static String getAppVersion() {
            // Falls back to "0" when the package lookup throws.
            String s = "0";
        try {
            PackageManager packageManager = MainApplication.getApp().getPackageManager();
            PackageInfo packageInfo = packageManager.
                    getPackageInfo(MainApplication.getApp().getPackageName(), 0);
            s = packageInfo.versionName;
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Converts seconds, which may be fractional, to milliseconds by truncation; 1.5 gives 1500.
     */
    public static long getTime(double t) {
        return (long)(1000*t);
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * NetworkInfo.isAvailable().
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }

    public static boolean isShownKeyBoard(View view)
    {
        if(view == null) {
            return false;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputManager.isActive(view); // 必须基于view.getContext当前页面的view
    }
}
