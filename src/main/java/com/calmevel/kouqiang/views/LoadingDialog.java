/*
 * Non-cancelable, dimmed loading dialog with a progress bar and a text line, sized to the full
 * screen width and 90dp high. Each constructor runs initView. showDialog and dismissDialog hand
 * show and dismiss to a shared main-thread handler, so callers on any thread can use them.
 */
package com.calmevel.kouqiang.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;

/**
 * 正在加载的Dialog
 */
public class LoadingDialog extends Dialog {
    private ProgressBar loadView;
    private TextView loadInfo;
    private LinearLayout container;
    private Context context;

    public LoadingDialog(Context context) {
        super(context);
        initView(context);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Bound to the main looper, so posted show and dismiss calls run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private void initView(Context c) {
        this.context = c;
        container =  (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_loading,null,false);
        setContentView(container);
        // These params are non-null only because setContentView has already added container to the
        // window, which assigns it layout params; the width and height set next apply when the
        // dialog is laid out.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.width = DisplayMetricsTools.getWidthPixels();
        layoutParams.height = DisplayMetricsTools.dp2px(90);
        loadView = container.findViewById(R.id.iv_loading);
        loadInfo = container.findViewById(R.id.load_info);
        // Back press and outside taps don't close the dialog until canDismiss is called.
        setCancelable(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount=0.5f; // 设置背景遮暗
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Turns cancellation on for the rest of this dialog's life; nothing here turns it off again.
     */
    public void canDismiss(boolean c){
        setCancelable(true);
    }

    public void setLoadInfo(String text){
        loadInfo.setText(text);
    }



    /**
     * Posting queues the show behind messages already waiting on the main thread, so it can run
     * slightly after the call returns.
     */
    public void showDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.this.show();
            }
        });
    }

    public void dismissDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.this.dismiss();
            }
        });
    }
}
