/*
 * Wraps a support-library Toolbar, inflated from my_toolbar, in a frame and exposes a small API
 * over it. Titles go to a separate toolbar_title text view, navigation and menu calls pass
 * straight to the toolbar, and the navigation icon is tinted black. The toolbar is created in
 * init, so every method relies on a constructor having run.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.StringUtils;

public class SoleToolbar extends FrameLayout {
    private Context context;
    private Toolbar toolbar;
    private MyTextView title;

    public SoleToolbar(Context context) {
        this(context, null);
    }

    public SoleToolbar(Context context, @Nullable AttributeSet attrs) {
        // R.attr.toolbarStyle becomes the default style attribute when the two-argument
        // constructor is used.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public SoleToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context c) {
        context = c;
        // Inflated without a parent, so its XML layout size is not applied; the MATCH_PARENT
        // params set below supply the size instead.
        toolbar = (Toolbar) LayoutInflater.from(context).inflate(R.layout.my_toolbar, null, false);
        title = toolbar.findViewById(R.id.toolbar_title);
        addView(toolbar);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        toolbar.setLayoutParams(params);
    }

    public void setTitle(String t) {
        // An empty title leaves the previous text unchanged.
        if (!StringUtils.isEmpty(t)) {
            title.setText(t);
        }
    }

    public void setTitle(int stringId) {
        String res = context.getResources().getString(stringId);
        if (!StringUtils.isEmpty(res)) {
            title.setText(res);
        }
    }

    public void setNavigationIcon(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // The icon is always tinted black, whatever its own colours; SRC_ATOP keeps the drawable's
        // transparent areas.
        drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void inflateMenu(int menuId) {
        toolbar.inflateMenu(menuId);
    }

    public Menu getMenu() {
        return toolbar.getMenu();
    }

    public void clearBottomSlide() {
        // Overwrites any background that the layout or style gave the toolbar, and nothing in this
        // class restores it.
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_view_my_toolbar_empty_bg));
    }
}
