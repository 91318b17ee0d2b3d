/*
 * Implements a toolbar search box that narrows to open, revealing a back control and a text field,
 * then widens back to close. A tap on toolbar_search measures the collapsed and expanded widths
 * and calls openSearch; toolbar_back calls closeSearch. Both run a 150 ms width animation on the
 * search view that also cross-fades back and icon. They share the isSearch and animating flags, so
 * a call is ignored while an animation runs or when the box is already in the target state. State
 * changes and non-empty typed text are published through the app's EventBus as SearchShowEvent and
 * SearchEditEvent.
 */
package com.calmevel.kouqiang.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.SearchEditEvent;
import com.calmevel.kouqiang.controller.SearchShowEvent;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

public class SearchToolbar extends FrameLayout {
    private View search;
    private View back;
    private View icon;
    private EditText input;
    /**
     * Zero means not yet measured. Both are set on the first search tap, when the view has been
     * laid out, and every later animation reuses them.
     */
    private int minWidth;
    private int maxWidth;

    /**
     * True only from the end of the opening animation until the end of the closing one.
     */
    private boolean isSearch;
    private boolean animating;
    private InputMethodManager inputMethodManager;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.toolbar_back:
                    closeSearch();
                    break;
                case R.id.toolbar_search:
                    if (minWidth == 0) {
                        // The open state is 30dp narrower than the laid-out width; for example,
                        // 300px minus 90px (when 30dp is 90px) gives 210px. The same 30dp is the
                        // divisor of the fade, so alpha runs from exactly 0 to 1.
                        minWidth = search.getWidth() - DisplayMetricsTools.dp2px(30f);
                    }
                    if (maxWidth == 0) {
                        maxWidth = search.getWidth();
                    }
                    openSearch();
                    break;
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Empty text is not posted, so clearing the field in closeSearch sends no
            // SearchEditEvent.
            if (!StringUtils.isEmpty(charSequence.toString())) {
                EventBus.getDefault().post(new SearchEditEvent(charSequence.toString()));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public SearchToolbar(Context context) {
        this(context, null);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isSearch = false;
        animating = false;
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so the XML root's layout attributes are dropped and addView
        // gives it the frame's default parameters.
        RelativeLayout toolbar = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.toolbar_search, null);
        input = toolbar.findViewById(R.id.toolbar_search_input);
        search = toolbar.findViewById(R.id.toolbar_search);
        search.setOnClickListener(onClickListener);
        back = toolbar.findViewById(R.id.toolbar_back);
        back.setOnClickListener(onClickListener);
        icon = toolbar.findViewById(R.id.toolbar_search_icon);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        addView(toolbar);
        input.addTextChangedListener(watcher);
    }

    public boolean inSearch() {
        return isSearch;
    }

    public void openSearch() {
        // Guards against re-entry: a second tap while the animation runs, or after the box has
        // opened, does nothing.
        if (isSearch || animating) return;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(maxWidth, minWidth);
        valueAnimator.setDuration(150);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // animating is set here and cleared at the end, and that is what blocks openSearch
                // and closeSearch in between.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                isSearch = true;
                // The field appears and takes focus only after the narrowing finishes, and then
                // the soft keyboard is toggled.
                input.setVisibility(VISIBLE);
                input.requestFocus();
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                EventBus.getDefault().post(new SearchShowEvent(true));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                // The width is changed through the layout params and reapplied with
                // setLayoutParams, so the view is laid out again on each frame.
                ViewGroup.LayoutParams layoutParams = search.getLayoutParams();
                layoutParams.width = value;
                search.setLayoutParams(layoutParams);

                // The fade follows the width. At maxWidth alpha is 0, so back is hidden and the
                // icon is opaque; at minWidth it is 1. Halfway, e.g. width 255 over a 90px range,
                // both are 0.5.
                float narrowed = maxWidth - layoutParams.width;
                float alpha = narrowed / DisplayMetricsTools.dp2px(30f);
                back.setAlpha(alpha);
                icon.setAlpha(1 - alpha);
            }
        });
        valueAnimator.start();
    }

    public void closeSearch() {
        if (!isSearch || animating) return;
        // Cleared before the animation starts; the watcher skips empty text, so this posts no
        // search event.
        input.setText("");
        ValueAnimator valueAnimator = ValueAnimator.ofInt(minWidth, maxWidth);
        valueAnimator.setDuration(150);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
                // Unlike opening, the field and keyboard go away at the start, so the box widens
                // while empty.
                input.setVisibility(GONE);
                inputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                isSearch = false;
                // Listeners learn that the search closed only after the width is fully restored.
                EventBus.getDefault().post(new SearchShowEvent(false));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = search.getLayoutParams();
                layoutParams.width = value;
                search.setLayoutParams(layoutParams);

                // The same mapping as in openSearch, now running from minWidth to maxWidth, so
                // back fades from 1 to 0 and the icon returns to opaque.
                float narrowed = maxWidth - layoutParams.width;
                float alpha = narrowed / DisplayMetricsTools.dp2px(30f);
                back.setAlpha(alpha);
                icon.setAlpha(1 - alpha);
            }
        });
        valueAnimator.start();
    }
}
