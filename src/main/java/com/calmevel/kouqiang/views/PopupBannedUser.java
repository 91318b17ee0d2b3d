/*
 * Shows a bottom-anchored dialog with four ban-length choices and reports the chosen one to a
 * listener as an end time in epoch seconds plus a flag. The constructor inflates the layout and
 * wires one shared click handler to all four options. show sizes and places the window, and every
 * click dismisses the dialog.
 */
package com.calmevel.kouqiang.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;

public class PopupBannedUser {
    public interface OnPopClickListener {
        /**
         * timeStamp is the ban end in seconds since the epoch, or 0 for the forever option; every
         * option in this class passes true for blackEnable.
         */
        void banTime(float timeStamp, boolean blackEnable);
    }

    private OnPopClickListener listener;
    private float current;

    private Dialog dialog;
    private View forever;
    private View seven_day;
    private View one_day;
    private View one_hour;

    public PopupBannedUser(Activity activity, OnPopClickListener l) {
        listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_banned_user, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Milliseconds divided by 1000 as a long, giving whole seconds. For example, a
                    // current of 1000 yields 605800 for seven days (1000 + 604800) and 4600 for
                    // one hour.
                    current = System.currentTimeMillis() / 1000;
                    switch (v.getId()) {
                        case R.id.banned_seven_day:
                            listener.banTime(current + 86400 * 7, true);
                            break;
                        case R.id.banned_one_day:
                            listener.banTime(current + 86400, true);
                            break;
                        case R.id.banned_one_hour:
                            listener.banTime(current + 3600, true);
                            break;
                        case R.id.banned_forever:
                            listener.banTime(0, true);
                            break;
                    }
                }
                // Runs even with no listener or an unmatched id, so any click closes the dialog.
                dismiss();
            }
        };

        one_hour = view.findViewById(R.id.banned_one_hour);
        one_hour.setOnClickListener(onClickListener);
        one_day = view.findViewById(R.id.banned_one_day);
        one_day.setOnClickListener(onClickListener);
        seven_day = view.findViewById(R.id.banned_seven_day);
        seven_day.setOnClickListener(onClickListener);
        forever = view.findViewById(R.id.banned_forever);
        forever.setOnClickListener(onClickListener);
    }

    public void show() {
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // The width comes from DisplayMetricsTools so the sheet spans the display; the edited
        // attributes take effect only once they are written back with setAttributes.
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
