/*
 * Builds a settings screen as a RecyclerView list of Division spacers and SettingItem rows, whose
 * content depends on whether a session exists and which third-party logins the app allows.
 * onCreate sets up the adapter and subscribes three event handlers, then initItem fills the shared
 * dataList; onDestroy unsubscribes the same three. A row tap is routed by comparing the item's
 * title with localized strings. Taps lead to phone settings, WeChat or Weibo binding, the about
 * screen, a logout confirmation that clears the session after a server call, or a delayed
 * recursive delete of the cache directory. Binding events from the event bus go to
 * AccountBindOperation, and user-info updates only redraw the list.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.moretype.card.SettingItemViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.UserExitRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.SettingItem;
import com.calmevel.kouqiang.ui.function.login.AccountBindOperation;
import com.calmevel.kouqiang.ui.function.login.BindWeiboEvent;
import com.calmevel.kouqiang.ui.function.login.BindWxEvent;
import com.calmevel.kouqiang.ui.function.login.MobileSettingActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description:设置界面
 */
public class SettingActivity extends BaseActivity {

    /**
     * Shared by onCreate, initItem, the update handler and deleteFile; each of them calls
     * notifyDataSetChanged on it after the data changes.
     */
    private MoreAdapter mAdapter;  // 适配器
    /**
     * Shown when cache cleaning starts, and dismissed inside deleteFile on the branches that
     * finish a file, an empty directory or a missing path.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds Division and SettingItem objects in display order; the adapter reads this same list,
     * so anything added here shows after notifyDataSetChanged.
     */
    private List<Object> dataList; // 数据列表


    // 每一项的点击事件
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's SettingItem comes from the view tag; the branches below compare its title
            // with the same string resources initItem used to create it, so both places must use
            // the same strings.
            final SettingItem settingItem = (SettingItem) v.getTag();
            if(settingItem.title.equals(getString(R.string.phone))){
                // The phone row opens MobileSettingActivity only when isBind is true; tapping an
                // unbound phone row does nothing.
                if (settingItem.isBind){  //点击修改手机绑定
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this,MobileSettingActivity.class);
                    startActivity(intent);
                }
            }else if (settingItem.title.equals(getString(R.string.weibo))){  //点击微博绑定
                // Passes the row's current isBind flag and this activity to AccountBindOperation;
                // the WeChat branch below does the same with its own method.
                AccountBindOperation.setWeiBo(settingItem.isBind, SettingActivity.this);
            }else if (settingItem.title.equals(getString(R.string.wechat))){ //点击微信绑定
                AccountBindOperation.setWeChat(settingItem.isBind, SettingActivity.this);
            }else if (settingItem.title.equals(getString(R.string.about))){  //点击关于我们
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this,AboutOurActivity.class);
                startActivity(intent);
            }else if (settingItem.title.equals(getString(R.string.exit))){  //点击退出
                // Logout is not immediate; userExit first asks for confirmation.
                userExit();
            }else if (settingItem.title.equals(getString(R.string.clean_cache))){ //点击清理缓存
                 // The dialog is shown before the delete is queued, because deleteFile is the code
                 // that dismisses it.
                 loadingDialog.show();

                // The Handler is created on the main thread inside a click, so the delete runs 500
                // ms later on that same thread, after the dialog has had time to appear.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                deleteFile(SDCardUtil.getCache());
                            }
                        }, 500);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Created before the list is filled so the clean-cache branch can show it.
        loadingDialog = new LoadingDialog(this);
        // 设置toolbar
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 初始化list
        dataList = new CopyOnWriteArrayList<Object>();
        mAdapter = new MoreAdapter();
        RecyclerView recyclerView = findViewById(R.id.setting_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A change duration of 0 removes the item-change animation, so notifyDataSetChanged
        // refreshes rows without a cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);

        mAdapter.useGlobalViewType();// 使用全局viewType
        mAdapter.register(SettingItem.class, new SettingItemViewType(onClickListener));
        // The adapter gets the still-empty list here; initItem fills it and notifies afterwards.
        mAdapter.setData(dataList);

        // Field initializers run at construction, so these subscriptions are already set when
        // onCreate registers them; onDestroy unregisters the same instances.
        EventBus.getDefault().register(bindWxEventSubscription);
        EventBus.getDefault().register(bindWeiboEventSubscription);
        EventBus.getDefault().register(updateUserInfoEventSubscription);
        // Runs last so the adapter and its view type are registered before rows are added and
        // notified.
        initItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister pairs with a register in onCreate, using the same subscription object.
        EventBus.getDefault().unregister(bindWxEventSubscription);
        EventBus.getDefault().unregister(bindWeiboEventSubscription);
        EventBus.getDefault().unregister(updateUserInfoEventSubscription);
    }

    /**
     * 初始化item的内容
     */
    private void initItem(){
        // Binding rows need a session and MainApplication.isHub false; Weibo and WeChat rows also
        // depend on the app's allow flags. Example: logged in, not hub, Weibo allowed and WeChat
        // not gives a Division, the phone row and the Weibo row.
        if (PreferencesStore.getInstance().getSession() != null && !MainApplication.isHub) {
            dataList.add(new Division(
                    getResources().getDimension(R.dimen.margin_30dp), R.color.bg));
            dataList.add(new SettingItem(getString(R.string.phone)));          // 手机设置
            boolean allowWbLogin = MainApplication.getApp().allowWbLogin();
            boolean allowWxLogin = MainApplication.getApp().allowWxLogin();
            if (allowWbLogin) {
                dataList.add(new SettingItem(getString(R.string.weibo)));      // 微博设置
            }
            if (allowWxLogin) {
                dataList.add(new SettingItem(getString(R.string.wechat)));     // 微信设置
            }
        }

        // The general section is added in every case: a Division, then the disturb, about and
        // clean-cache rows.
        dataList.add(new Division(
                getResources().getDimension(R.dimen.margin_30dp), R.color.bg));
        dataList.add(new SettingItem(getString(R.string.disturb)));            // 消息提醒
        dataList.add(new SettingItem(getString(R.string.about)));               // 关于我们
        dataList.add(new SettingItem(getString(R.string.clean_cache)));     // 清理缓存
        // 在登录的条件下有退出选项
        if (PreferencesStore.getInstance().getSession() != null) {
            dataList.add(new SettingItem(getString(R.string.exit)));           // 退出
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 对话框提示退出
     */
    private void userExit(){
        // Only the positive button acts. The negative listener is empty, so that button just
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.exit).setMessage(
                String.format(getString(R.string.exit_ask), getString(R.string.app_name)))
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server logout request goes out first; clearing the local session and
                        // navigating happen only in onResponse.
                        UserExitRequest request = new UserExitRequest();
                        new RequestLogic.Builder()
                                .setTaskId("user_exit")
                                .setRequest(request)
                                .setListener(new KoalaTaskListener<GeneralResponse>() {
                                    @Override
                                    protected void onResponse(GeneralResponse result) {
                                        // 置为未登录
                                        PreferencesStore.getInstance().clearSession();
                                        // 重新进入App首页
                                        Intent intent = new Intent();
                                        // Starting HomeActivity and finishing this screen leaves
                                        // the user on the home screen in the logged-out state.
                                        intent.setClass(SettingActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).build().execute();
                    }
                }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }


    // 绑定微信
    Subscription<BindWxEvent> bindWxEventSubscription = new Subscription<BindWxEvent>() {
        @Override
        public void handleMessage(BindWxEvent event) {
            // Forwards the WeChat access token, refresh token and unionid carried by the event to
            // AccountBindOperation.
            AccountBindOperation.bindWeChat(event.access_token,event.refresh_token,event.unionid);
        }
    };

    // 绑定微博
    Subscription<BindWeiboEvent> bindWeiboEventSubscription = new Subscription<BindWeiboEvent>() {
        @Override
        public void handleMessage(BindWeiboEvent event) {
            // Same as the WeChat handler, using the Weibo event's fields.
            AccountBindOperation.bindWeiBo(event.access_token, event.refresh_token, event.unionid);
        }
    };
    //刷新列表
    Subscription<UpdateUserInfoEvent> updateUserInfoEventSubscription = new Subscription<UpdateUserInfoEvent>(){
        @Override
        public void handleMessage(UpdateUserInfoEvent event) {
            // Redraws the current rows without rebuilding dataList.
            SettingActivity.this.mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 删除缓存文件
     * @param file 缓存文件路径
     */
    private void deleteFile(File file){
        // A missing path counts as success: the dialog is dismissed and the success toast is
        // shown.
        if(!file.exists()){
            loadingDialog.dismiss();
            ToastUtil.show(R.string.clean_success);
            mAdapter.notifyDataSetChanged();
            return;
        }
        // A single file is deleted and the clean is reported as finished.
        if(file.isFile()){//Check if file
            file.delete();
            loadingDialog.dismiss();
            ToastUtil.show(R.string.clean_success);
            mAdapter.notifyDataSetChanged();
        }else if(file.isDirectory()){//Check if directory
            // listFiles returns null on an I/O error, and null is handled the same as an empty
            // directory.
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                loadingDialog.dismiss();
                ToastUtil.show(R.string.clean_success);
                mAdapter.notifyDataSetChanged();
                return;
            }
            // A non-empty directory is cleared by recursing into each child, and the dismiss,
            // toast and notify steps run inside the calls that reach a file or an empty directory.
            // Example: a cache with two files runs delete, dismiss and toast twice, once per file.
            for(File f : childFile){
                deleteFile(f);
            }
        }
    }
}
