/*
 * TabLayout that binds to a ViewPager and replaces each tab's default look with a TabView titled
 * from the adapter. It keeps the TabView selection look in step with tab selection and lets
 * callers show a dot on a tab.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.calmevel.kouqiang.ui.function.search.SoleFragmentPagerAdapter;

/**
 * Tabs
 */
public class MyCustomTabLayout extends TabLayout {
    public MyCustomTabLayout(Context context) {
        super(context);
    }

    public MyCustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The pager's adapter must already be a SoleFragmentPagerAdapter with non-null page titles;
     * the cast and toString would fail otherwise.
     */
    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
        SoleFragmentPagerAdapter adapter = (SoleFragmentPagerAdapter) viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Tab tab = getTabAt(i);
            if (tab != null) {
                TabView tabView = new TabView(getContext());
                tabView.setTabTitle(adapter.getPageTitle(i).toString());
                tab.setCustomView(tabView);
                // Tab 0 gets the selected look at setup; later changes come through the listener
                // below.
                if (i == 0) {
                    tabView.isSelect(true);
                } else {
                    tabView.isSelect(false);
                }
            }
        }

        // Keeps each TabView's selected look matching its tab; reselecting needs no change.
        setOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                TabView tabView = (TabView) tab.getCustomView();
                if (tabView != null) {
                    tabView.isSelect(true);
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
                TabView tabView = (TabView) tab.getCustomView();
                if (tabView != null) {
                    tabView.isSelect(false);
                }
            }

            @Override
            public void onTabReselected(Tab tab) {

            }
        });


    }

    /**
     * Out-of-range positions and tabs without a custom view, such as before setViewPager, are
     * ignored.
     */
    public void isShowDot(int position, boolean isShow) {
        Tab tab = getTabAt(position);
        if (tab != null) {
            TabView tabView = (TabView) tab.getCustomView();
            if (tabView != null) {
                tabView.showDot(isShow);
            }
        }
    }
}
