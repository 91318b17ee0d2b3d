/*
 * Bottom-sheet dialog that offers camera or album. Either button forwards to the
 * SelectPhotoListener given at construction and then closes the dialog. show() stretches the
 * window to the full screen width and anchors it to the bottom with a slide animation.
 */
package com.calmevel.kouqiang.controller;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;

/**
 * 选择照片弹窗
 */
public class DialogPhotoSelect {

    /**
     * 界面控件
     */
    private Dialog dialog;

    public DialogPhotoSelect(Activity activity, final SelectPhotoListener listener) {
        // Inflated with no parent, so the layout's own root layout parameters are not applied
        // until the dialog sets the content view.
        View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_select_photo, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.take_camera:
                        listener.cameraSelectListener();
                        break;

                    case R.id.take_photo:
                        listener.albumSelectListener();
                        break;

                    default:
                        break;
                }
                // Any click closes the dialog after the listener returns, so the listener runs
                // while the dialog is still showing.
                dismiss();
            }
        };

        view.findViewById(R.id.take_camera).setOnClickListener(onClickListener);
        view.findViewById(R.id.take_photo).setOnClickListener(onClickListener);
    }

    /**
     * 显示选择对话框
     */
    public void show() {
        Window mWindow = dialog.getWindow();
        // The window attributes are edited and then set back with setAttributes, because the width
        // change takes effect only when the attributes are applied to the window.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * 隐藏选择对话框
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 照片选择监听器
     */
    public interface SelectPhotoListener {
        /**
         * 相机
         */
        void cameraSelectListener();

        /**
         * 相册
         */
        void albumSelectListener();
    }
}
