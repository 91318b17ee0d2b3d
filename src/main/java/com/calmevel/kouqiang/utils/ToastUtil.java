/*
 * Shows toasts from any thread by posting the display work to a Handler on the main looper. Two
 * Toast objects are created once when the class loads and then reused, so a new text replaces the
 * one showing instead of queueing. scrollToast is kept apart so its custom banner view never
 * replaces the plain text toast's view. MainApplication.getApp() must already return the
 * application when this class first loads.
 */
package com.calmevel.kouqiang.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.views.MyTextView;

public class ToastUtil {

    private static Toast toast = Toast.makeText(MainApplication.getApp(), "", Toast.LENGTH_SHORT);
    private static Toast scrollToast = Toast.makeText(MainApplication.getApp(), "", Toast.LENGTH_SHORT);

    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null or empty text is ignored; any other text is shown and also logged.
     */
    public static void show(final String src) {
        if (!StringUtils.isEmpty(src)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast.setText(src);
                    toast.show();
                }
            });
            Logger.d("Toast",src);
        }
    }

    public static void show(int resId) {

        final String src = MainApplication.getApp().getResources().getString(resId);

        if (!StringUtils.isEmpty(src)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast.setText(src);
                    toast.show();
                }
            });
        }
    }

    /**
     * The banner view is inflated on the calling thread and attached to the shared scrollToast on
     * the main thread. It spans the full width at the top, offset by 50dp, and stays for the long
     * duration.
     */
    public static void showScrollToast(String src) {
        final View toastRoot = LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.widget_view_toast, null);
        MyTextView textView = toastRoot.findViewById(R.id.scroll_toast);
        textView.setText(src);

        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollToast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, DisplayMetricsTools.dp2px(50f));
                scrollToast.setDuration(Toast.LENGTH_LONG);
                scrollToast.setView(toastRoot);
                scrollToast.show();
            }
        });
    }
}
