/*
 * Starts a Weibo SSO authorization as soon as it is created, then exchanges the returned access
 * token and uid for account info through the app's request layer. The app id, redirect URL and
 * scope come from manifest meta-data. The boolean extra "intent_bind_weibo" decides whether the
 * outcome is posted on the event bus as a BindWeiboEvent or as a ThirdPartyLoginEvent with type 2.
 * onActivityResult passes the authorization screen's result to the SSO handler so the listener can
 * receive it. The activity shows nothing of its own and finishes on each path.
 */
package com.calmevel.kouqiang.wbapi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.WBAccessInfoRequest;
import com.calmevel.kouqiang.network.response.WBAccessInfoResponse;
import com.calmevel.kouqiang.ui.function.login.BindWeiboEvent;
import com.calmevel.kouqiang.ui.function.login.ThirdPartyLoginEvent;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 微博登录回调
 */
public class WBEntryActivity extends BaseActivity {

    private SsoHandler mSsoHandler; // 授权认证管理类
    private AuthInfo mAuthInfo; // 微博API授权信息
    private String appId;
    private String appUrl;
    private String appScope;
    private boolean bindWeibo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent, so login rather than binding is the default
        // path.
        bindWeibo = getIntent().getBooleanExtra("intent_bind_weibo", false);
        try {
            // If the package lookup throws, the three fields stay null and are still passed to
            // AuthInfo below.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            appUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            appScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mAuthInfo = new AuthInfo(this, appId, appUrl, appScope);
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        // Cancel and exception end the activity at once; success ends it only after the server
        // replies to the access-info request.
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                Oauth2AccessToken.parseAccessToken(bundle);
                // Captured as finals so the request listener can still use them after this
                // callback returns.
                final String access_token = bundle.getString("access_token");
                final String refresh_token = bundle.getString("refresh_token");
                final String uid = bundle.getString("uid");
                final String userName = bundle.getString("userName");
                WBAccessInfoRequest accessInfoRequest = new WBAccessInfoRequest();
                accessInfoRequest.addParams("access_token", access_token);
                accessInfoRequest.addParams("uid", uid);
                new RequestLogic.Builder()
                        .setTaskId("weibo_login")
                        .setRequest(accessInfoRequest)
                        .setListener(new KoalaTaskListener<WBAccessInfoResponse>() {
                            @Override
                            protected void onResponse(WBAccessInfoResponse result) {
                                String avatar;
                                // A nonzero respCode does not stop the login; it only leaves the
                                // avatar empty. For example, with respCode 0 the avatar is
                                // avatar_large, and with any other value it is "".
                                if (result.respCode == 0) {
                                    avatar = result.avatar_large;
                                } else {
                                    avatar = "";
                                }
                                // Binding needs only the tokens and uid, so on that path the user
                                // name and avatar are dropped.
                                if (bindWeibo) {
                                    EventBus.getDefault().post(new BindWeiboEvent(access_token, refresh_token, uid));
                                } else {
                                    // 2: 微博登录
                                    EventBus.getDefault().post(new ThirdPartyLoginEvent(2,
                                            access_token, refresh_token, uid, userName, avatar));
                                }
                                finish();
                            }
                        }).build().execute();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // Shows the SDK's error message before closing.
                ToastUtil.show(e.getMessage());
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    // 当 SSO 授权 Activity 退出时，该函数被调用。
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result of the authorization screen to the SSO handler, which reports it to the
        // listener created in onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        finish();
    }
}
