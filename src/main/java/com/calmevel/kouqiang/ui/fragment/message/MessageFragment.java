/*
 * Hosts two tabs in a ViewPager: InformFragment at index 0 and ChatFragment at index 1. They use
 * the tab layout from HomeActivity's toolbar. While its view exists it subscribes to three
 * event-bus events and turns the tab dots on or off: dot 0 for notifications and dot 1 for chats.
 * Dots are turned on only when HomeActivity's current fragment has this class's simple name. Dots
 * are turned off whatever fragment is showing.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.MessageComeEvent;
import com.calmevel.kouqiang.controller.NotifyComeEvent;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.ui.function.im.IMServerEvent;
import com.calmevel.kouqiang.ui.function.search.SoleFragmentPagerAdapter;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyCustomTabLayout;
import com.calmevel.kouqiang.views.MyToolbar;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment {

    private ViewPager viewPager;
    private MyCustomTabLayout tabLayout;
    private SoleFragmentPagerAdapter pagerAdapter;                    //ViewPager的适配器
    /**
     * Set in initView from getActivity(). The event handlers use it to find the current fragment.
     */
    private HomeActivity homeActivity;                                //主界面的ac指针
    private MyToolbar myToolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message,container,false);
        viewPager = root.findViewById(R.id.search_viewPager);
        initView();
        initTabView();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the handlers never run without a
        // view.
        EventBus.getDefault().register(imServerEventSubscription);
        EventBus.getDefault().register(messageComeEventSubscription);
        EventBus.getDefault().register(notifyComeEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(imServerEventSubscription);
        EventBus.getDefault().unregister(messageComeEventSubscription);
        EventBus.getDefault().unregister(notifyComeEventSubscription);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, initView re-fetches the toolbar, switches
        // it to tab mode and rebuilds the pager.
        if (!hidden) {
            initView();
        }
    }

    private void initView() {
        homeActivity = (HomeActivity) getActivity();
        myToolbar = homeActivity.getMyToolbar();
        myToolbar.setConfig("tab");
        tabLayout = myToolbar.getTabLayout();
        // 设置ViewPager
        if(pagerAdapter != null){
            tabLayout.setViewPager(viewPager);
        }
        ConversationDatabase.getAllConversation();
        // unReadCount is read right after getAllConversation. A positive count turns on the chat
        // dot, and a zero count leaves the dot as it is.
        if (ConversationDatabase.unReadCount>0){
            tabLayout.isShowDot(1,true);
        }
        initTabView();
    }

    public void initTabView() {
        // Builds a new InformFragment and ChatFragment on every call, so each rebuild starts both
        // tabs from scratch.
        final List<BaseFragment> fragmentList = new ArrayList<>();
        fragmentList.add(new InformFragment());
        fragmentList.add(new ChatFragment());
        // An offscreen limit of 2 keeps both pages alive when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new SoleFragmentPagerAdapter(getChildFragmentManager(), fragmentList,SoleFragmentPagerAdapter.TAG_MESSAGE);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * A read event turns off the chat dot at once. An unread event turns it on only while this
     * fragment is current in HomeActivity.
     */
    Subscription<MessageComeEvent> messageComeEventSubscription = new Subscription<MessageComeEvent>() {
        @Override
        public void handleMessage(MessageComeEvent msgComeEvent) {
            if (msgComeEvent.isRead) {
                tabLayout.isShowDot(1,false);
            } else {
                Fragment fragment = homeActivity.getCurrentFragment();
                String name = fragment.getClass().getSimpleName();
                if (name.equals(MessageFragment.class.getSimpleName())) {
                    tabLayout.isShowDot(1,true);
                }
            }
        }
    };

    //服务器推送的消息
    private Subscription<IMServerEvent> imServerEventSubscription = new Subscription<IMServerEvent>(){
        @Override
        public void handleMessage(IMServerEvent event) {
            // Ignores events without a message and messages sent by the logged-in user. Other
            // messages turn on the chat dot only while this fragment is current.
            if(null != event.message){
                if(event.message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)){
                    return;
                }
                Fragment fragment = homeActivity.getCurrentFragment();
                String name = fragment.getClass().getSimpleName();
                if (name.equals(MessageFragment.class.getSimpleName())) {
                    tabLayout.isShowDot(1,true);
                }
            }
        }
    };

    //通知的消息
    private Subscription<NotifyComeEvent> notifyComeEventSubscription = new Subscription<NotifyComeEvent>() {
        @Override
        public void handleMessage(NotifyComeEvent event) {
            // An event with a null type can only turn off the notification dot, when isRead is
            // true. It never turns a dot on.
            if (event.type==null){
                if (event.isRead){
                    tabLayout.isShowDot(0,false);
                }
                return;
            }
            Fragment fragment = homeActivity.getCurrentFragment();
            String name = fragment.getClass().getSimpleName();
            if (name.equals(MessageFragment.class.getSimpleName())) {
                // "message" turns on the chat dot and "notification" turns on the notification
                // dot. Any other type changes nothing.
                switch (event.type){
                    case "message":
                        tabLayout.isShowDot(1,true);
                        break;
                    case "notification":
                        tabLayout.isShowDot(0,true);
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
