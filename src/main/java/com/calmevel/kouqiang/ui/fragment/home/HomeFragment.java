package com.calmevel.kouqiang.ui.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.SearchShowEvent;
import com.calmevel.kouqiang.ui.function.search.SearchFragment;
import com.calmevel.kouqiang.ui.function.search.SoleFragmentPagerAdapter;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyCustomTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab: the recommended and latest feeds in a pager whose tabs sit in the home toolbar, and the
 * search bar, whose SearchShowEvent shows or hides the search pages (they get the typed text as
 * SearchEditEvent from the bar itself).
 */
public class HomeFragment extends BaseFragment {

    private ViewPager viewPager;
    private MyCustomTabLayout tabLayout;
    private View searchContent;
    private boolean hasNewTopic;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        viewPager = root.findViewById(R.id.home_viewPager);
        searchContent = root.findViewById(R.id.home_search_content);
        List<BaseFragment> fragmentList = new ArrayList<>();
        fragmentList.add(new RecommendFragment());
        fragmentList.add(new NewFragment());
        // Both pages stay alive, so the latest feed loads (and may post NewTopicEvent) while the
        // recommended page shows.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SoleFragmentPagerAdapter(getChildFragmentManager(), fragmentList, SoleFragmentPagerAdapter.TAG_HOME));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    hasNewTopic = false;
                    tabLayout.isShowDot(1, false);
                }
            }
        });
        initView();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(newTopicEventSubscription);
        EventBus.getDefault().register(searchShowEventSubscription);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initView();
        }
    }

    /**
     * The toolbar and its tab strip are shared with the other tabs, so they are set up again
     * each time this tab shows.
     */
    private void initView() {
        tabLayout = ((HomeActivity) getActivity()).getMyToolbar().getTabLayout();
        ((HomeActivity) getActivity()).getMyToolbar().setConfig("tab");
        tabLayout.setViewPager(viewPager);
        tabLayout.isShowDot(1, hasNewTopic);
    }

    private Subscription<NewTopicEvent> newTopicEventSubscription = new Subscription<NewTopicEvent>() {
        @Override
        public void handleMessage(NewTopicEvent event) {
            if (viewPager.getCurrentItem() == 1) return;
            hasNewTopic = true;
            if (!isHidden()) {
                tabLayout.isShowDot(1, true);
            }
        }
    };

    private Subscription<SearchShowEvent> searchShowEventSubscription = new Subscription<SearchShowEvent>() {
        @Override
        public void handleMessage(SearchShowEvent event) {
            // The search pages are added on first use.
            if (event.isShow && getChildFragmentManager().findFragmentById(R.id.home_search_content) == null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.home_search_content, new SearchFragment()).commitAllowingStateLoss();
            }
            searchContent.setVisibility(event.isShow ? View.VISIBLE : View.GONE);
        }
    };
}
