/*
 * Inflates a fixed layout into this FrameLayout and hands out its back and more child views, so
 * the screen that hosts it can attach click handlers to them. The view stores no other state and
 * has no behaviour of its own.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.calmevel.kouqiang.R;

/**
 * Floating back/more bar of the topic screen, shown while the app bar is collapsed.
 */
public class FloatView extends FrameLayout {

    private View backLayout;
    private View moreLayout;

    public FloatView(Context context) {
        this(context, null);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true puts the layout under this view, so the two lookups
        // below search that tree. They return null if the layout lacks those ids.
        LayoutInflater.from(context).inflate(R.layout.widget_view_float_view, this, true);
        backLayout = findViewById(R.id.back_layout);
        moreLayout = findViewById(R.id.more_layout);
    }

    public View getBackLayout() {
        return backLayout;
    }

    public View getMoreLayout() {
        return moreLayout;
    }
}
