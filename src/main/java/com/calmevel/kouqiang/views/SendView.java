/*
 * Inflates a layout holding two child layouts and animates them apart horizontally. startAnim
 * makes the view visible, then slides back to the left and select to the right, 100 dp each,
 * together over 250 ms. stopAnim snaps both back to zero and hides the view, so the next startAnim
 * begins again from the centre.
 */
package com.calmevel.kouqiang.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;

/**
 * Back and send buttons shown after a video is recorded; they start together in the middle and
 * move apart.
 */
public class SendView extends RelativeLayout {

    public RelativeLayout backLayout;
    public RelativeLayout selectLayout;

    public SendView(Context context) {
        this(context, null);
    }

    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_view_send_view, this, true);
        backLayout = findViewById(R.id.send_back_layout);
        selectLayout = findViewById(R.id.send_select_layout);
    }

    public void startAnim() {
        setVisibility(VISIBLE);
        // Converts 100 dp to pixels, for example 300 px at density 3.
        float distance = getResources().getDisplayMetrics().density * 100;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(backLayout, "translationX", 0, -distance),
                ObjectAnimator.ofFloat(selectLayout, "translationX", 0, distance));
        set.setDuration(250).start();
    }

    public void stopAnim() {
        backLayout.setTranslationX(0);
        selectLayout.setTranslationX(0);
        setVisibility(GONE);
    }
}
