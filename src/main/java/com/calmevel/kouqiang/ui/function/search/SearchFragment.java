/*
 * Shows the search screen as two swipeable tabs, topics first and users second. onCreateView
 * stores the pager and tab strip before initTabView runs, because initTabView reads both fields.
 * The tab strip takes its labels from the adapter's page titles.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {
    private ViewPager search_viewPager;
    private TabLayout search_tablayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_search, container, false);
        search_viewPager = root.findViewById(R.id.search_viewPager);
        search_tablayout = root.findViewById(R.id.search_tabLayout);
        initTabView();
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void initTabView() {
        List<BaseFragment> fragmentList = new ArrayList<>();
        fragmentList.add(new SearchTopicFragment());
        fragmentList.add(new SearchUserFragment());
        // There are only two pages, so a limit of 2 keeps both fragments and their views alive.
        // Both therefore stay subscribed to keyword events while either tab is showing.
        search_viewPager.setOffscreenPageLimit(2);
        // TAG_SEARCH makes the adapter title page 0 for topics and page 1 for users, which matches
        // the order the fragments were added above.
        search_viewPager.setAdapter(new SoleFragmentPagerAdapter(getChildFragmentManager(), fragmentList, SoleFragmentPagerAdapter.TAG_SEARCH));
        search_tablayout.setupWithViewPager(search_viewPager);
    }
}
