/*
 * Serves a fixed list of prebuilt fragments to a ViewPager. It labels the first two pages from
 * string resources chosen by a screen tag: search, message or home. Any other position or tag gets
 * a null title.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;

import java.util.List;

public class SoleFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<BaseFragment> fragmentList;
    /**
     * Must not be null, since getPageTitle calls equals on it.
     */
    private String tag;

    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_MESSAGE = "tag_message";
    public static final String TAG_HOME = "tag_home";

    public SoleFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragmentList, String tag) {
        super(fm);
        this.fragmentList = fragmentList;
        this.tag = tag;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager doesn't already hold that
        // page's fragment, so the list entry is the instance added the first time.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of a NullPointerException.
        return fragmentList != null ? fragmentList.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (tag.equals(TAG_SEARCH)) {
            switch (position) {
                case 0:
                    return MainApplication.getApp().getString(R.string.search_topic_title);
                case 1:
                    return MainApplication.getApp().getString(R.string.search_user_title);
            }
        } else if (tag.equals(TAG_MESSAGE)) {
            switch (position) {
                case 0:
                    return MainApplication.getApp().getString(R.string.inform_title);
                case 1:
                    return MainApplication.getApp().getString(R.string.message_title);
            }
        } else if (tag.equals(TAG_HOME)) {
            switch (position) {
                case 0:
                    return MainApplication.getApp().getString(R.string.recommend);
                case 1:
                    return MainApplication.getApp().getString(R.string.latest);
            }
        }
        return null;
    }
}
