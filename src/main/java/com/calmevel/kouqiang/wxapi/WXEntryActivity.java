/*
 * Handles WeChat SDK callbacks for both login and sharing. onCreate reads the app id and key from
 * manifest meta-data, registers the app id and passes the launch intent to the shared API;
 * onNewIntent does the same for later intents, and the API then calls onReq or onResp. A
 * successful auth response is exchanged for an access token. If a session exists, the token is
 * posted as a BindWxEvent; otherwise it is used to fetch the user profile, and a
 * ThirdPartyLoginEvent with type 1 is posted. All other responses end in a share-result toast.
 */
package com.calmevel.kouqiang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.WXAccessTokenRequest;
import com.calmevel.kouqiang.network.request.WXUserInfoRequest;
import com.calmevel.kouqiang.network.response.WXAccessTokenResponse;
import com.calmevel.kouqiang.network.response.WXUserInfoResponse;
import com.calmevel.kouqiang.ui.function.login.BindWxEvent;
import com.calmevel.kouqiang.ui.function.login.ThirdPartyLoginEvent;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    private String appId;
    private String appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the package lookup throws, appId and appKey stay null and are used as null by
            // registerApp and the token request.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            appKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_secret");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        MainApplication.getApp().getWxApi().registerApp(appId);
        MainApplication.getApp().getWxApi().handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent instead of the launch one.
        setIntent(intent);
        MainApplication.getApp().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(final BaseResp baseResp) {
        // Only a SendAuth response with ERR_OK starts the login chain. A failed auth response goes
        // to the toast switch below, as does every other response type.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            WXAccessTokenRequest accessTokenRequest = new WXAccessTokenRequest();
            accessTokenRequest.addParams("appid", appId);
            accessTokenRequest.addParams("secret", appKey);
            accessTokenRequest.addParams("code", ((SendAuth.Resp) baseResp).code);
            // The token exchange sends the app credentials and the code from the auth response,
            // with grant type authorization_code.
            accessTokenRequest.addParams("grant_type", "authorization_code");
            new RequestLogic.Builder()
                    .setTaskId("wechat_login")
                    .setRequest(accessTokenRequest)
                    .setListener(new KoalaTaskListener<WXAccessTokenResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                        @Override
                        protected void onResponse(final WXAccessTokenResponse result) {
                            // A non-null session selects binding: the tokens and unionid are
                            // posted and no profile is fetched.
                            if (PreferencesStore.getInstance().getSession() != null) {
                                EventBus.getDefault().post(new BindWxEvent(result.access_token, result.refresh_token, result.unionid));
                            } else {
                                WXUserInfoRequest wxUserInfoRequest = new WXUserInfoRequest();
                                // The profile request needs the new access token and the openid
                                // from the token reply. Its nickname and headimgurl fill the login
                                // event, which carries unionid rather than openid as the id.
                                wxUserInfoRequest.addParams("access_token", result.access_token).addParams("openid", result.openid);
                                new RequestLogic.Builder()
                                        .setTaskId("wechat_userinfo")
                                        .setRequest(wxUserInfoRequest)
                                        .setListener(new KoalaTaskListener<WXUserInfoResponse>() {
                                            @Override
                                            protected void onResponse(WXUserInfoResponse userInfoResponse) {
                                                // 1: 微信登录
                                                EventBus.getDefault().post(new ThirdPartyLoginEvent(1,
                                                        result.access_token, result.refresh_token, result.unionid, userInfoResponse.nickname, userInfoResponse.headimgurl));
                                            }
                                        }).build().execute();
                            }
                        }
                    }).build().execute();
        } else {
            // ERR_OK can only reach this switch from a non-auth response, so it is shown as a
            // successful share. Auth denial and unknown codes both show the failure text.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtil.show(R.string.share_success);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtil.show(R.string.share_fail);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtil.show(R.string.share_cancel);
                    break;
                default:
                    ToastUtil.show(R.string.share_fail);
            }
        }

        // Runs after each response has been dispatched; the login listeners report only through
        // the event bus, not through this activity.
        finish();
    }
}
