/*
 * Adds no behaviour: both constructors pass straight to SwipeRefreshLayout, so it refreshes
 * exactly as the stock widget does.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container.
 */
public class KoalaSwipeRefreshLayout extends SwipeRefreshLayout {

    public KoalaSwipeRefreshLayout(Context context) {
        super(context);
    }

    public KoalaSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
