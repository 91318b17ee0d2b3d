/*
 * Registers a new account either by phone number and SMS code or through WeChat or Weibo
 * authorization. On the phone path the submit button runs startCheckCode, which validates the
 * form; getAuthCode then requests an SMS code and, on success, passes phone, password and
 * invitation code to AuthCodeActivity. On the third-party path clickListener starts the WeChat SDK
 * request or opens WBEntryActivity, and the result arrives as a ThirdPartyLoginEvent on
 * thirdPartyLoginSubscription, which first tries to open a session. When the server answers
 * "unbound_account", checkInvitation decides whether registration may go on, loadAvatar fetches
 * the profile picture on a worker thread, and userRegister posts the registration. avatarByte,
 * invitationCode and loadingDialog are shared along that chain, and the subscription lives from
 * onCreate until onDestroy.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.InvitationRequest;
import com.calmevel.kouqiang.network.request.RegistrationsRequest;
import com.calmevel.kouqiang.network.request.SessionsRequest;
import com.calmevel.kouqiang.network.request.VerificationCodeRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.InvitationResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.calmevel.kouqiang.wbapi.WBEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UserRegisterActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etPwd;
    /**
     * Written by the loadAvatar worker thread and read later by userRegister on the main thread,
     * after the hand-off post. It is null until a download succeeds, and while it is null the
     * registration carries no avatar.
     */
    private byte[] avatarByte;
    /**
     * Taken from the launching intent and possibly null. It is forwarded to AuthCodeActivity,
     * checked when the server requires invitation codes, and added to the registration request
     * only when non-empty.
     */
    private String invitationCode;
    /**
     * Shown when a third-party result arrives. Each outcome branch in the session, invitation and
     * registration response callbacks dismisses it, except the "unbound_account" branch, which
     * leaves it showing while the registration chain continues.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds the server's flag for whether invitation codes are required. It is set and read only
     * inside the invitation response callback.
     */
    private boolean isInvitation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_user_register);
        // The theme colour and button background from BaseActivity are applied to the agreement
        // link and the submit button below.
        int currentColor = currentColor();
        Drawable currentBtnBg = currentBtnBg();
        // An optional number handed in by the caller; when it is non-empty it pre-fills the phone
        // field further down.
        String phoneNum = getIntent().getStringExtra("intent_phone_num");

        loadingDialog = new LoadingDialog(this);
        loadingDialog.canDismiss(true);
        invitationCode = getIntent().getStringExtra("intent_invitation");
        MyButton btnSubmit = findViewById(R.id.btn_register_submit);
        btnSubmit.setBackgroundDrawable(currentBtnBg);
        etPhone = findViewById(R.id.register_phone_num);
        etPwd = findViewById(R.id.register_phone_pwd);
        MyTextView serviceInfo = findViewById(R.id.service_agreement);
        serviceInfo.setTextColor(currentColor);
        // The agreement link opens a web view whose title is the service-info string and whose
        // page is the privacy URL from NetworkConstants.
        serviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserRegisterActivity.this, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", getString(R.string.service_info));
                intent.putExtra("intent_web_url", NetworkConstants.getInstance().getPrivacyUrl());
                startActivity(intent);
            }
        });

        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.register);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The menu item switches to the phone login screen and carries over what has been typed.
        // The phone goes along only if it passes the phone-number check, and the password only if
        // it is non-empty. CLEAR_TOP reuses an existing login screen by clearing the activities
        // above it, and finish removes this screen as well.
        setMenu(toolbar, R.menu.menu_login, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(UserRegisterActivity.this, LoginMobileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (StringUtils.isTruePhoneNum(etPhone.getText().toString())) {
                    intent.putExtra("intent_phone_num", etPhone.getText().toString());
                }
                if (!StringUtils.isEmpty(etPwd.getText().toString())) {
                    intent.putExtra("intent_phone_pwd", etPwd.getText().toString());
                }
                startActivity(intent);
                finish();
                return true;
            }
        });
        // currentLogo, from BaseActivity, decides whether the logo view is shown or removed from
        // the layout.
        if (currentLogo()) {
            findViewById(R.id.login_home_log).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login_home_log).setVisibility(View.GONE);
        }

        // Receives WeChat and Weibo authorization results; thirdPartyLoginSubscription handles both.
        EventBus.getDefault().register(thirdPartyLoginSubscription);
        if (!StringUtils.isEmpty(phoneNum)) {
            etPhone.setText(phoneNum);
            // Moves the cursor to the end of the pre-filled number so typing continues after it.
            etPhone.setSelection(etPhone.getText().length());
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheckCode();
            }
        });

        RelativeLayout layout = findViewById(R.id.wx_wb_layout);
        RelativeLayout wxLayout = findViewById(R.id.login_wx);
        RelativeLayout wbLayout = findViewById(R.id.login_wb);
        View slider = findViewById(R.id.slider);
        wxLayout.setOnClickListener(clickListener);
        wbLayout.setOnClickListener(clickListener);
        boolean allowWbLogin = MainApplication.getApp().allowWbLogin();
        boolean allowWxLogin = MainApplication.getApp().allowWxLogin();
        // When a provider is disabled, its button and the divider are hidden and the other button
        // is centred in the row. For example, with WeChat off and Weibo on, only the Weibo button
        // shows, centred. With both off, the check below hides the whole row.
        if (!allowWxLogin) {
            wxLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wbLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        if (!allowWbLogin) {
            wbLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wxLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        if (wxLayout.getVisibility() == View.GONE && wbLayout.getVisibility() == View.GONE) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate so that authorization events stop reaching
        // this screen once it is destroyed.
        EventBus.getDefault().unregister(thirdPartyLoginSubscription);
    }

    /**
     * The checks run in order and only the first failure shows its toast. The password length must
     * lie between 6 and 16 inclusive: "12345" (5 characters) gets pwd_is_less, a 17-character
     * password gets pwd_is_more, and "123456" passes on to getAuthCode.
     */
    private void startCheckCode() {
        if (!StringUtils.isTruePhoneNum(etPhone.getText().toString())) {
            ToastUtil.show(R.string.phone_is_error);
        } else if (StringUtils.isEmpty(etPwd.getText().toString())) {
            ToastUtil.show(R.string.pwd_is_empty);
        } else if (etPwd.getText().toString().length() < 6) {
            ToastUtil.show(R.string.pwd_is_less);
        } else if (etPwd.getText().toString().length() > 16) {
            ToastUtil.show(R.string.pwd_is_more);
        } else {
            getAuthCode();
        }

    }

    private void getAuthCode() {
        final String phoneNum = etPhone.getText().toString();
        if (StringUtils.isEmpty(phoneNum)) {
            ToastUtil.show(R.string.phone_is_empty);
        } else {
            // Asks for an SMS code with reason "registration" for the typed number.
            final VerificationCodeRequest request = new VerificationCodeRequest(0);
            request.addParams("phone_number", phoneNum);
            request.addParams("method", "sms");
            request.addParams("reason", "registration");
            new RequestLogic.Builder()
                    .setTaskId("Verification_get_code")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            // On respCode 0 the phone and password are read again from the fields
                            // when the response arrives, so any edits made while the request was
                            // pending are what gets forwarded. Other codes are shown through
                            // ErrorInfo, and the user stays on this screen.
                            if (result.respCode == 0) {
                                Intent intent = new Intent();
                                intent.setClass(UserRegisterActivity.this, AuthCodeActivity.class);
                                intent.putExtra("intent_phone_num", etPhone.getText().toString());
                                intent.putExtra("intent_phone_pwd", etPwd.getText().toString());
                                intent.putExtra("intent_invitation", invitationCode);
                                startActivity(intent);
                            } else {
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    }).build().execute();
        }
    }

    /**
     * Starts WeChat authorization through the SDK, or opens WBEntryActivity for Weibo. Both
     * results come back through thirdPartyLoginSubscription.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The intent is only used by the Weibo branch.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.login_wx:
                    ToastUtil.show(R.string.open_wx);
                    SendAuth.Req req = new SendAuth.Req();
                    // Asks WeChat for the "snsapi_userinfo" scope. If sendReq returns false, the
                    // request was not handed to WeChat and only an error toast is shown, so no
                    // event will follow.
                    req.scope = "snsapi_userinfo";
                    req.state = "LoginHomeActivity";
                    if (!MainApplication.getApp().getWxApi().sendReq(req)) {
                        ToastUtil.show("wechat login error");
                    }
                    break;
                case R.id.login_wb:
                    ToastUtil.show(R.string.open_wb);
                    // WBEntryActivity runs the Weibo authorization; its result comes back as an
                    // event rather than an activity result.
                    intent.setClass(getApplication(), WBEntryActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /***********************
     * 微博，微信授权回调
     *******************************/
    private Subscription<ThirdPartyLoginEvent> thirdPartyLoginSubscription = new Subscription<ThirdPartyLoginEvent>() {
        @Override
        public void handleMessage(final ThirdPartyLoginEvent event) {
            // Events that arrive after the screen starts closing are ignored, so no dialog or
            // request is started for a finishing window.
            if (isFinishing()) {
                return;
            }
            loadingDialog.show();
            // The session request runs 500 ms after the dialog is shown, on the looper of the
            // thread that delivered the event, because new Handler() binds to the current thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionsRequest request = new SessionsRequest(event.method);
                    // Method 1 sends the tokens under wechat keys and method 2 under weibo keys;
                    // any other value sends no credential parameters. The event's unionid fills
                    // the uid key in both cases.
                    if (event.method == 1) {
                        request.addParams("wechat[access_token]", event.access_token);
                        request.addParams("wechat[refresh_token]", event.refresh_token);
                        request.addParams("wechat[uid]", event.unionid);
                    } else if (event.method == 2) {
                        request.addParams("weibo[access_token]", event.access_token);
                        request.addParams("weibo[refresh_token]", event.refresh_token);
                        request.addParams("weibo[uid]", event.unionid);
                    }
                    new RequestLogic.Builder()
                            .setTaskId("SessionRequest")
                            .setRequest(request)
                            .setListener(new KoalaTaskListener<SessionResponse>() {
                                @Override
                                protected void onResponse(SessionResponse result) {
                                    if (result.respCode == 0) {
                                        loadingDialog.dismiss();
                                        // An account without a bound mobile is sent to
                                        // BindMobileActivity with the whole session object. This
                                        // screen stays open and the session is not saved here.
                                        if (!result.isBindMobile()) {
                                            Intent intent = new Intent();
                                            intent.putExtra("intent_session", result);
                                            intent.setClass(UserRegisterActivity.this, BindMobileActivity.class);
                                            startActivity(intent);
                                        } else {
                                            // The session is stored before navigation, so the next
                                            // screen already sees a logged-in user.
                                            PreferencesStore.getInstance().saveSession(result);
                                            ToastUtil.show(R.string.login_success);
                                            Intent intent = new Intent();
                                            // Only non-hub builds aim the intent at HomeActivity
                                            // with MyFragment as the tab to show. A hub build has
                                            // no home screen here: its screens close instead.
                                            if (!MainApplication.isHub) {
                                                intent.putExtra(Constants.INTENT_KEY_FRAGMENT_NAME, MyFragment.class.getName());
                                                intent.setClass(UserRegisterActivity.this, HomeActivity.class);
                                                startActivity(intent);
                                            } else {
                                                MainApplication.clearActivities();
                                            }
                                            finish();
                                        }
                                    } else if ("unbound_account".equals(result.respError.code)) {
                                        // An unknown third-party account is not an error here; the
                                        // dialog stays up and the flow moves on to registration.
                                        checkInvitation(event);
                                    } else {
                                        loadingDialog.dismiss();
                                        ErrorInfo.showError(result.respError.code);
                                    }
                                }
                            }).build().execute();
                }
            }, 500);
        }
    };

    /**
     * Only delegates to loadAvatar, which calls userRegister itself once the avatar step ends.
     */
    private void buildRegistration(ThirdPartyLoginEvent event) {
        loadAvatar(event);
    }

    /**
     * Network and file I/O run on a new thread, with a 1 s connect timeout and a 2 s read timeout.
     * The picture is written to a randomly named file in the message cache, decoded from there,
     * and compressed through ImageUtil with a setting of 100.
     */
    private void loadAvatar(final ThirdPartyLoginEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(event.headerUrl);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(2000);
                    InputStream is = conn.getInputStream();
                    // A random UUID name keeps separate downloads from overwriting each other's
                    // cache file.
                    File file = new File(SDCardUtil.getMessageCache(), UUID.randomUUID() + "");
                    FileOutputStream fos = new FileOutputStream(file);
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    avatarByte = ImageUtil.compressImage(bitmap, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally, so registration is posted to the main looper whether the
                    // download worked or threw. After an IOException the log gets the stack trace
                    // and registration goes on without a new avatar.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            userRegister(event);
                        }
                    });
                }
            }
        }).start();
    }

    private void userRegister(ThirdPartyLoginEvent event) {
        RegistrationsRequest request = new RegistrationsRequest(event.method);
        // The provider nickname becomes the username. The credentials use the same method-to-key
        // mapping as the session request.
        request.addParams("username", event.nickname);
        if (event.method == 1) {
            request.addParams("wechat[access_token]", event.access_token);
            request.addParams("wechat[refresh_token]", event.refresh_token);
            request.addParams("wechat[uid]", event.unionid);
        } else if (event.method == 2) {
            request.addParams("weibo[access_token]", event.access_token);
            request.addParams("weibo[refresh_token]", event.refresh_token);
            request.addParams("weibo[uid]", event.unionid);
        }
        if (!StringUtils.isEmpty(invitationCode)) {
            request.addParams("invitation_code", invitationCode);
        }
        if (MainApplication.isHub) {
            if (avatarByte != null) {
                request.addParams("avatar[file]", Base64.encodeToString(avatarByte, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            }
        } else {
            if (avatarByte != null) {
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                request.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", body));
            }
        }
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("SessionRequest")
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        // Handles the result the same way as the session callback, except that
                        // there is no "unbound_account" branch, so every failure code is shown as
                        // an error.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            if (!result.isBindMobile()) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_session", result);
                                intent.setClass(UserRegisterActivity.this, BindMobileActivity.class);
                                startActivity(intent);
                            } else {
                                PreferencesStore.getInstance().saveSession(result);
                                ToastUtil.show(R.string.login_success);
                                Intent intent = new Intent();
                                // Non-hub builds open HomeActivity on the MyFragment tab. Hub
                                // builds close the tracked activities instead, and this screen
                                // finishes in both cases.
                                if (!MainApplication.isHub) {
                                    intent.putExtra(Constants.INTENT_KEY_FRAGMENT_NAME, MyFragment.class.getName());
                                    intent.setClass(UserRegisterActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                } else {
                                    MainApplication.clearActivities();
                                }
                                finish();
                            }
                        } else {
                            loadingDialog.dismiss();
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    private void checkInvitation(final ThirdPartyLoginEvent event) {
        // Hub builds skip the invitation lookup and register at once.
        if (MainApplication.isHub) {
            buildRegistration(event);
        } else {
            InvitationRequest request = new InvitationRequest();
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("invitation")
                    .setListener(new KoalaTaskListener<InvitationResponse>() {
                        @Override
                        protected void onResponse(InvitationResponse result) {
                            if (result.respCode == 0) {
                                // The app URL from the settings response is stored whatever the
                                // invitation outcome.
                                PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                                isInvitation = result.enable_invitation_code;
                                // Registration is blocked only when codes are required and none
                                // was supplied. For example, with enable_invitation_code true and
                                // invitationCode null, the user gets a toast and the dialog
                                // closes. With the flag false, registration proceeds even without
                                // a code.
                                if (isInvitation) {
                                    if (StringUtils.isEmpty(invitationCode)) {
                                        loadingDialog.dismiss();
                                        ToastUtil.show(R.string.login_invitation_info);
                                    } else {
                                        buildRegistration(event);
                                    }
                                } else {
                                    buildRegistration(event);
                                }
                            } else {
                                // A failed settings request ends the flow: the dialog closes and
                                // the server error is shown.
                                loadingDialog.dismiss();
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    }).build().execute();
        }
    }


}
