package com.calmevel.kouqiang.utils;

import android.util.DisplayMetrics;
import android.widget.TextView;

import com.calmevel.kouqiang.MainApplication;

/**
 * Screen sizes and unit conversion from the application's resources.
 */
public class DisplayMetricsTools {

    private static DisplayMetrics metrics() {
        return MainApplication.getApp().getResources().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getWidthPixels() {
        return metrics().widthPixels;
    }

    public static int getHeightPixels() {
        return metrics().heightPixels;
    }

    /**
     * A dimension resource in whole pixels.
     */
    public static int getDimen(int resId) {
        return MainApplication.getApp().getResources().getDimensionPixelSize(resId);
    }

    /**
     * The average width of one character of text in the view's paint, at least 1 pixel.
     */
    public static float getTextWidth(TextView tv, String text) {
        return Math.max(1f, tv.getPaint().measureText(text) / Math.max(1, text.length()));
    }
}
