/*
 * A tab item that shows a title and a red dot, both taken from the inflated
 * widget_view_tab_layout. Every constructor calls initView, so the two fields are set before any
 * setter runs.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;

public class TabView extends FrameLayout {
    private MyTextView tabTitle;
    private View       redDot;

    public TabView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is inflated with no parent, so the root's XML layout attributes are not
        // applied, and addView then gives it this frame's default params.
        RelativeLayout parent = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_tab_layout, null, false);
        tabTitle = parent.findViewById(R.id.tab_title);
        redDot = parent.findViewById(R.id.red_dot);

        addView(parent);
    }

    public void setTabTitle(String title) {
        tabTitle.setText(title);
    }

    /**
     * A selected tab gets a black title and an unselected one a gray title, and the colors are
     * re-read from resources on each call.
     */
    public void isSelect(boolean isSelect){
        if(isSelect){
            tabTitle.setTextColor(getResources().getColor(R.color.black));
        }else {
            tabTitle.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the dot keeps its space in the layout.
     */
    public void showDot(boolean showDot){
        if(showDot){
            redDot.setVisibility(View.VISIBLE);
        }else {
            redDot.setVisibility(View.INVISIBLE);
        }
    }

}
