/*
 * Builds a custom title bar by inflating widget_view_my_toolbar into this frame and keeping
 * references to its title, tab strip, left icon and right icon or text. setConfig picks whether
 * the title, the tabs or both show, and it also hides both side slots. setLeftIcon, setRightIcon
 * and setRightText then fill a slot and make it visible. They must therefore run after setConfig,
 * or a later setConfig call hides them again.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.StringUtils;

public class MyToolbar extends FrameLayout {
    public final static String CONFIG_TITLE = "title";
    public final static String CONFIG_TAB = "tab";

    /**
     * Kept from initView so that setTitle(int) can resolve string resources.
     */
    private Context context;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private MyCustomTabLayout tabLayout;
    private MyTextView tabTitle;
    private MyTextView rightText;

    private FrameLayout tabFrameLayout;
    private FrameLayout leftLayout;
    private FrameLayout rightLayout;

    public MyToolbar(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public MyToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context c) {
        context = c;
        // Passing this frame as the parent with attachToRoot false lets the inflater build the
        // root's layout parameters from its XML attributes; addView then attaches it with those
        // parameters.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.widget_view_my_toolbar, this, false);
        leftIcon = root.findViewById(R.id.toolbar_left_icon);
        rightIcon = root.findViewById(R.id.toolbar_right_icon);
        tabLayout = root.findViewById(R.id.toolbar_tabLayout);
        tabTitle = root.findViewById(R.id.toolbar_title);
        rightText = root.findViewById(R.id.toolbar_right_text);
        tabFrameLayout = root.findViewById(R.id.tab_layout);
        leftLayout = root.findViewById(R.id.left_layout);
        rightLayout = root.findViewById(R.id.right_layout);
        addView(root);
    }

    /**
     * CONFIG_TITLE shows only the title, CONFIG_TAB only the tabs,
     * anything else shows both.
     */
    public void setConfig(String config) {
        // Both side slots become INVISIBLE rather than GONE, so they still take up their space in
        // the layout. config must not be null, because a switch on a null String throws
        // NullPointerException.
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);

        switch (config) {
            case CONFIG_TITLE:
                tabTitle.setVisibility(VISIBLE);
                tabFrameLayout.setVisibility(GONE);
                break;
            case CONFIG_TAB:
                tabFrameLayout.setVisibility(VISIBLE);
                tabTitle.setVisibility(GONE);
                break;
            // Any string other than the two constants shows both the title and the tab strip.
            default:
                tabFrameLayout.setVisibility(VISIBLE);
                tabTitle.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setTitle(String title) {
        // A title that StringUtils.isEmpty rejects leaves the current text in place rather than
        // clearing it.
        if (!StringUtils.isEmpty(title)) {
            tabTitle.setText(title);
        }
    }

    public void setTitle(int stringId) {
        // Resolves through the context saved in initView; getString throws
        // Resources.NotFoundException for an unknown id, and an empty result is skipped as in
        // setTitle(String).
        String res = context.getResources().getString(stringId);
        if (!StringUtils.isEmpty(res)) {
            tabTitle.setText(res);
        }
    }

    public MyTextView getTabTitle() {
        return tabTitle;
    }

    /**
     * Shows the left slot with the given drawable tinted by colorId. The listener goes on the
     * whole leftLayout, so a tap anywhere in the slot counts, not only a tap on the icon.
     */
    public void setLeftIcon(int resId, int colorId, View.OnClickListener listener) {
        Drawable drawable = getResources().getDrawable(resId);
        // SRC_ATOP paints the colour over the drawable's opaque pixels only, so the icon keeps its
        // shape and transparent areas.
        drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        leftIcon.setBackgroundDrawable(drawable);
        leftLayout.setOnClickListener(listener);
        leftLayout.setVisibility(View.VISIBLE);
    }

    public void setRightIcon(int resId, int colorId, View.OnClickListener listener) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        rightIcon.setBackgroundDrawable(drawable);
        rightLayout.setOnClickListener(listener);
        // Hides any text left by an earlier setRightText so that the icon is what the right slot
        // shows.
        rightText.setVisibility(View.GONE);
        rightLayout.setVisibility(View.VISIBLE);
    }

    public void setRightText(String text, int colorId, View.OnClickListener listener) {
        rightText.setText(text);
        rightText.setTextColor(getResources().getColor(colorId));
        // Unlike the icon setters, this puts the listener on the text view itself rather than on
        // rightLayout.
        rightText.setOnClickListener(listener);
        rightIcon.setVisibility(View.GONE);
        rightText.setVisibility(View.VISIBLE);
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    public MyCustomTabLayout getTabLayout() {
        return tabLayout;
    }
}
