/*
 * Static helpers that link and unlink WeChat and Weibo accounts and change the phone number on the
 * server. Linking starts the third-party sign-in, a WeChat SDK auth request or WBEntryActivity,
 * while bindWeChat and bindWeiBo send an access token, refresh token and uid to the server.
 * Unlinking first asks for confirmation in a dialog. Every request goes through RequestLogic with
 * a KoalaTaskListener, and each successful reply is followed by getUserInfo, which stores the
 * refreshed profile in PreferencesStore and shows a success toast.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BindWeChatRequest;
import com.calmevel.kouqiang.network.request.BindWeiBoRequest;
import com.calmevel.kouqiang.network.request.ChangePhoneNumberRequest;
import com.calmevel.kouqiang.network.request.GetUserInfoRequest;
import com.calmevel.kouqiang.network.request.UnBindWeChatRequest;
import com.calmevel.kouqiang.network.request.UnBindWeiBoRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.wbapi.WBEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class AccountBindOperation {

    /**
     * Type tags passed to unBindDialog; they choose both the dialog title and which unbind request
     * the confirm button sends.
     */
    private static final String THIRD_WX = "wx";
    private static final String THIRD_WB = "wb";

    /**
     * isBind true means the account is currently linked, so the call offers unlinking; otherwise
     * it sends a WeChat auth request for the user-info scope, and a false return from sendReq
     * means the request was not handed to WeChat, reported with a toast.
     */
    public static void setWeChat(boolean isBind, Context context) {
        if (isBind) {
            unBindDialog(THIRD_WX, context);
        } else {
            ToastUtil.show(R.string.open_wx);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "SettingActivity";
            if(!MainApplication.getApp().getWxApi().sendReq(req)){
                ToastUtil.show("wechat login error");
            }
        }
    }

    /**
     * Weibo linking runs in WBEntryActivity, told by the intent_bind_weibo extra that this is a
     * bind rather than a login.
     */
    public static void setWeiBo(boolean isBind, Context context) {
        if (isBind) {
            unBindDialog(THIRD_WB, context);
        } else {
            ToastUtil.show(R.string.open_wb);
            Intent intent = new Intent();
            intent.putExtra("intent_bind_weibo", true);
            intent.setClass(context, WBEntryActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Package-private. A type other than the two tags gives a dialog with no title whose confirm
     * button does nothing; the back button's empty listener just lets the dialog close.
     */
    static void unBindDialog(final String type, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (type.equals(THIRD_WX)) {
            builder.setTitle(R.string.action_unbind_wx);
        } else if (type.equals(THIRD_WB)) {
            builder.setTitle(R.string.action_unbind_wb);
        }
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (type.equals(THIRD_WX)) {
                    unBindWeChat();
                } else if (type.equals(THIRD_WB)) {
                    unBindWeiBo();
                }
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }


    /**
     * Success, respCode 0, refreshes the stored profile; any other code is shown through ErrorInfo
     * using respError.code, which is read without a null check.
     */
    public static void bindWeChat(String wxAccToken, String wxRefToken, String wxUniId) {
        BindWeChatRequest request = new BindWeChatRequest();
        request.addParams("access_token", wxAccToken);
        request.addParams("refresh_token", wxRefToken);
        request.addParams("uid", wxUniId);
        new RequestLogic.Builder().setTaskId("bindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    public static void bindWeiBo(String wbAccToken, String wbRefToken, String wbUniId) {
        BindWeiBoRequest request = new BindWeiBoRequest();
        request.addParams("access_token", wbAccToken);
        request.addParams("refresh_token", wbRefToken);
        request.addParams("uid", wbUniId);
        new RequestLogic.Builder().setTaskId("bindWeibo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Sends no parameters; the same success and error handling as the bind calls applies.
     */
    public static void unBindWeChat() {
        UnBindWeChatRequest request = new UnBindWeChatRequest();
        new RequestLogic.Builder().setTaskId("unBindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    public static void unBindWeiBo() {
        UnBindWeiBoRequest request = new UnBindWeiBoRequest();
        new RequestLogic.Builder().setTaskId("unBindWeiBo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Only success is handled: a successful reply refreshes the profile, and a non-zero code shows
     * no message.
     */
    public static void changeMobile(String phoneNumber){
        ChangePhoneNumberRequest request = new ChangePhoneNumberRequest();
        request.addParams("phone_number",phoneNumber);
        new RequestLogic.Builder().setTaskId("change_number")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {

                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if(result.respCode == 0){
                            getUserInfo();
                        }
                    }
                }).build().execute();
    }

    /**
     * Final step of every successful operation above: on respCode 0 the whole SessionResponse is
     * saved as user info and the success toast appears, so users see success only after the
     * profile is refreshed; a failed refresh shows nothing.
     */
    public static void getUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest();
        new RequestLogic.Builder().setTaskId("GetUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override protected void onResponse(SessionResponse result) {
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveUserInfo(result);
                            ToastUtil.show(R.string.success);
                        }
                    }
                })
                .build()
                .execute();
    }
}
