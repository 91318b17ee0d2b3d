/*
 * Drives a verification-code countdown shown on a MyTextView. While the timer runs, each tick
 * disables clicks, greys the text and shows the remaining seconds with its first two characters
 * tinted in the focus color. On finish it restores the retry label, clickability and focus color.
 * Nothing happens until the caller invokes the inherited start().
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.views.MyTextView;

/**
 * @introduction 获取验证码倒计时
 */
public class CountDownTimerUtils extends CountDownTimer {
    private MyTextView mTextView;
    private Context context;

    public CountDownTimerUtils(MyTextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
        context = mTextView.getContext();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        mTextView.setTextColor(context.getResources().getColor(R.color.gray));
        // Integer division truncates, so 59,999 ms remaining shows as 59 seconds.
        mTextView.setText(String.format(context.getString(R.string.get_auth_code_again_time), millisUntilFinished / 1000));
        SpannableString sp = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.focus));
        // Requires the formatted text to be at least two characters long; otherwise setSpan
        // throws. The format string decides which characters get the highlight.
        sp.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(sp);
    }

    @Override
    public void onFinish() {
        mTextView.setText(context.getString(R.string.get_auth_code_again));
        mTextView.setClickable(true);
        mTextView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.focus));
    }
}
