/*
 * Hosts the app's main screen: a tab bar, a toolbar and a content frame in which fragments are
 * swapped by class name. On creation it shows the fragment named in the starting intent, or the
 * home fragment when none is named. It also loads the user's roles, sets push registration from
 * the stored push id, and subscribes to event-bus events that drive the tab badge, logout and
 * session changes. Tab switches arrive as TabBarEvent and are handled only between onStart and
 * onStop. Each resume re-checks runtime permissions, and a denial closes the screen.
 */
package com.calmevel.kouqiang.controller;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetUserRolesRequest;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.ui.fragment.home.HomeFragment;
import com.calmevel.kouqiang.ui.function.im.IMController;
import com.calmevel.kouqiang.ui.function.im.IMServerEvent;
import com.calmevel.kouqiang.ui.function.login.LoginMobileActivity;
import com.calmevel.kouqiang.ui.function.login.SessionEvent;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PermissionsChecker;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MainTabBar;
import com.calmevel.kouqiang.views.MyToolbar;

/**
 * HomeActivity
 * 酷抢应用主体入口和管理
 */
public class HomeActivity extends BaseActivity {

    /*
        权限适配
     */
    private static final int REQUEST_CODE = 0;
    /**
     * The runtime permissions checked on every resume and handed to PermissionsActivity;
     * REQUEST_CODE links that activity's result back to onActivityResult.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    private PermissionsChecker mPermissionsChecker;


    private RelativeLayout main_tab_layout;
    private FrameLayout fragment_content;
    private Fragment currentFragment;
    private MainTabBar tabBar;
    private MyToolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApplication.clearActivities();
        setContentView(R.layout.activity_home);
        mPermissionsChecker = new PermissionsChecker(this);
        main_tab_layout = findViewById(R.id.main_tab_layout);
        fragment_content = findViewById(R.id.fragment_content);
        tabBar = findViewById(R.id.main_tab_bar);
        myToolbar = findViewById(R.id.toolbar);

        // When the intent has no "intent_key_fragment_name" extra the value is null, and
        // switchToIndex shows HomeFragment.
        switchToIndex(getIntent().getStringExtra("intent_key_fragment_name"));
        getUserRoles();

        initPush();

        // These five subscriptions are registered once here; tabBarEventSubscription is registered
        // separately in onStart and removed in onStop.
        EventBus.getDefault().register(notifyComeEventSubscription);
        EventBus.getDefault().register(messageComeEventSubscription);
        EventBus.getDefault().register(imServerEventSubscription);
        EventBus.getDefault().register(logoutEventSubscription);
        EventBus.getDefault().register(pushSubscription);

    }

    /**
     * Getting the toolbar also makes it visible, so a caller that only wants to read it will still
     * show it.
     */
    public MyToolbar getMyToolbar() {
        myToolbar.setVisibility(View.VISIBLE);
        return myToolbar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from PermissionsActivity, so the request
        // is repeated for as long as any of the three permissions is missing.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a denial result for REQUEST_CODE closes the screen; any other result leaves it
        // open.
        if (requestCode == REQUEST_CODE
                && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }
    }

    /**
     * The stored push_id decides the push state: if it is empty, logoutPush runs and the notify
     * tab is hidden; otherwise registerPush runs and the notify tab is shown. Called on create and
     * again after every SessionEvent.
     */
    private void initPush(){

        if (StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().push_id)){
            PushController.getInstance().logoutPush();
            tabBar.setNotifyVisible(false);
        }else {
            PushController.getInstance().registerPush();
            tabBar.setNotifyVisible(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pulls what arrived while this screen was away, e.g. after a login from the invitation
        // screen. MainApplication closes IM when the app leaves the front.
        IMController.getInstance().openIM();
        // Registered here and removed in onStop, so tab switches and publish requests are handled
        // only while the screen is started.
        EventBus.getDefault().register(tabBarEventSubscription);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(tabBarEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().destroy();
    }

    public Subscription<TabBarEvent> tabBarEventSubscription = new Subscription<TabBarEvent>() {
        @Override
        public void handleMessage(TabBarEvent event) {

            // When isNoti is set, the filters on the home and notify icons are cleared first, and
            // then only the notify icon is tinted black.
            if (event.isNoti){
                tabBar.home.clearColorFilter();
                tabBar.notify.clearColorFilter();
                tabBar.notify.setColorFilter(getResources().getColor(R.color.black));
            }

            // fragmentName must not be null, because equals is called on it. The publish
            // activity's class name opens that activity. Any other name is passed to switchToIndex
            // as a Fragment class name.
            if (event.fragmentName.equals(PublishBoardContentActivity.class.getName())){
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, PublishBoardContentActivity.class);
                startActivity(intent);
            }else {
                switchToIndex(event.fragmentName);
            }
        }
    };

    Subscription<MessageComeEvent> messageComeEventSubscription = new Subscription<MessageComeEvent>() {
        @Override
        public void handleMessage(MessageComeEvent event) {
            if (event.isRead){
                tabBar.noti_tag.setVisibility(View.GONE);
            }else {
                tabBar.noti_tag.setVisibility(View.VISIBLE);
            }
        }
    };
    Subscription<NotifyComeEvent> notifyComeEventSubscription = new Subscription<NotifyComeEvent>() {
        @Override
        public void handleMessage(NotifyComeEvent event) {

            // The count is read right after getAllConversation is called. While it is above zero
            // the handler returns early, so an isRead=true event cannot hide the badge.
            ConversationDatabase.getAllConversation();

            if (ConversationDatabase.unReadCount> 0) return;

            if (event.isRead){
                tabBar.noti_tag.setVisibility(View.GONE);
            }else {
                tabBar.noti_tag.setVisibility(View.VISIBLE);
            }
        }
    };

    private Subscription<IMServerEvent> imServerEventSubscription = new Subscription<IMServerEvent>() {
        @Override
        public void handleMessage(IMServerEvent event) {

            // Ignores events with no message and the current user's own messages.
            if(event.message == null || event.message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) return;

            // This handler only shows the badge; hiding it is left to the isRead events.
            if(tabBar.noti_tag.getVisibility() != View.VISIBLE){
                tabBar.noti_tag.setVisibility(View.VISIBLE);
            }
        }
    };

    Subscription<LogoutEvent> logoutEventSubscription = new Subscription<LogoutEvent>() {
        @Override
        public void handleMessage(LogoutEvent event) {
            // Clears the stored session and hides the notify tab before the login screen is
            // opened. HomeActivity itself is not finished.
            PreferencesStore.getInstance().clearSession();
            tabBar.setNotifyVisible(false);
            ToastUtil.show(R.string.user_logout);
            Intent intent = new Intent();
            intent.setClass(HomeActivity.this, LoginMobileActivity.class);
            startActivity(intent);
        }
    };
    private Subscription<SessionEvent> pushSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            // Only a login switches IM, but push registration and user roles are refreshed for
            // every session change, so both follow the new stored user info.
            if (event.isLogin){
                IMController.getInstance().switchIM();
            }
            initPush();
            getUserRoles();
        }
    };

    /**
     * 切换Fragment
     * @param fragmentName
     */
    private synchronized void switchToIndex(String fragmentName) {

        // Each fragment is added under its class name as its tag, so findFragmentByTag finds an
        // instance added earlier and it is reused rather than created again.
        Fragment fragment;
        if (fragmentName == null) {
            //传递的 fragmentName 为空点击了首页
            if(getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()) == null){
                //缓存中无，新建首页Fragment
                fragment = Fragment.instantiate(MainApplication.getApp(), HomeFragment.class.getName());
                // The add and the later show are separate transactions committed in that order.
                // commitAllowingStateLoss lets them commit even after the activity state has been
                // saved.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, HomeFragment.class.getName()).commitAllowingStateLoss();
            }else{
                //缓存中有,直接显示首页Fragment
                fragment = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            }
            //切换到首页
            getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
            currentFragment = fragment;
        } else {
            //传递的 fragmentName 不为空走了其他item分支
            if(getSupportFragmentManager().findFragmentByTag(fragmentName) == null){
                // Fragment.instantiate treats fragmentName as a fully qualified Fragment class
                // name. The same string becomes the tag, so a second switch to it reuses this
                // instance.
                fragment = Fragment.instantiate(MainApplication.getApp(), fragmentName);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, fragmentName).commitAllowingStateLoss();
            }else{
                fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
            }

            // Hides the previous fragment in the same transaction, so only one fragment is shown
            // at a time. A switch from the starting intent has no previous fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) transaction.hide(currentFragment);
            transaction.show(fragment).commitAllowingStateLoss();

            currentFragment = fragment;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Posts the roles request under task id "user_roles". A respCode of 0 stores the whole
     * response through saveUserRoles. Any other code shows the error for respError.code and leaves
     * the stored roles unchanged.
     */
    private void getUserRoles(){

        GetUserRolesRequest request = new GetUserRolesRequest();
        new RequestLogic.Builder()
                .setTaskId("user_roles")
                .setRequest(request)
                .setListener(new KoalaTaskListener<UserRolesResponse>() {
                    @Override
                    protected void onResponse(UserRolesResponse result) {
                        if (result.respCode == 0){
                            PreferencesStore.getInstance().saveUserRoles(result);
                        }else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }


}
