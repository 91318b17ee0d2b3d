/*
 * Signs a user in with a phone number and password, or with WeChat or Weibo, and sends accounts
 * that have no binding yet to registration. onCreate wires the views and registers
 * thirdPartyLoginSubscription on the event bus, and onDestroy unregisters it. A phone login shows
 * the loading dialog and runs login() after a short delay. A third-party result arrives as a
 * ThirdPartyLoginEvent and is sent as a SessionsRequest. An "unbound_account" reply goes to
 * checkInvitation, which either opens the invitation screen or calls buildRegistration, then
 * loadAvatar on a background thread, then userRegister back on the main thread. The fields
 * avatarByte, invitationCode and isInvitation carry state between these steps, and loadingDialog
 * spans the whole chain.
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
import com.calmevel.kouqiang.controller.InvitationActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.InvitationRequest;
import com.calmevel.kouqiang.network.request.MobileLoginRequest;
import com.calmevel.kouqiang.network.request.RegistrationsRequest;
import com.calmevel.kouqiang.network.request.SessionsRequest;
import com.calmevel.kouqiang.network.response.InvitationResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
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

/**
 * 手机号登录
 */
public class LoginMobileActivity extends BaseActivity {

    /**
     * Read only when a request is built: login() sends both fields, and checkInvitation passes the
     * phone text on to the register screen.
     */
    private EditText mobile;
    private EditText pwd;
    /**
     * Shown before each delayed request. Every terminal response branch dismisses it, but a
     * hand-off to registration leaves it showing until userRegister gets its reply.
     */
    private LoadingDialog loadingDialog;
    /**
     * Written on the avatar download thread and read by userRegister after the main-thread post.
     * It is assigned only after a download succeeds, so after an IOException it keeps its earlier
     * value, null on the first attempt, and no avatar is attached.
     */
    private byte[] avatarByte;
    /**
     * Added to the registration request only when non-empty. When invitations are enabled and this
     * is empty, the third-party path is sent to InvitationActivity instead of registering.
     */
    private String invitationCode;
    /**
     * Overwritten with enable_invitation_code from each successful invitation response, before any
     * branch reads it.
     */
    private boolean isInvitation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApplication.addActivity(this);
        setContentView(R.layout.activity_login_mobile);
        currentColor();

        Drawable drawable = currentBtnBg();

        // Optional extras that prefill the form, for example after another screen has collected a
        // phone number or password.
        String phoneNum = getIntent().getStringExtra("intent_phone_num");
        String phonePwd = getIntent().getStringExtra("intent_phone_pwd");

        loadingDialog = new LoadingDialog(this);
        loadingDialog.canDismiss(true);

        mobile = findViewById(R.id.login_phone_num);
        pwd = findViewById(R.id.login_phone_pwd);
        MyButton commit = findViewById(R.id.btn_login_submit);
        commit.setBackgroundDrawable(drawable);


        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The register menu item passes a null event, which tells checkInvitation to pick a
        // registration screen instead of registering a third-party account.
        setMenu(toolbar, R.menu.menu_register, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                checkInvitation(null);
                return true;
            }
        });

        View slider = findViewById(R.id.slider);
        RelativeLayout wxLayout = findViewById(R.id.login_wx);
        RelativeLayout wbLayout = findViewById(R.id.login_wb);

        wxLayout.setOnClickListener(clickListener);
        wbLayout.setOnClickListener(clickListener);

        // Reuses AuthCodeActivity with the intent_reset_pwd flag set to true for the
        // password-reset flow.
        findViewById(R.id.login_mobile_find_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginMobileActivity.this, AuthCodeActivity.class);
                intent.putExtra("intent_reset_pwd", true);
                startActivity(intent);
            }
        });

        if (!StringUtils.isEmpty(phoneNum)) {
            mobile.setText(phoneNum);
            // Places the cursor after the prefilled number so further typing appends.
            mobile.setSelection(mobile.getText().length());
        }

        if (!StringUtils.isEmpty(phonePwd)) {
            pwd.setText(phonePwd);
            pwd.setSelection(pwd.getText().length());
            // With a password prefilled, focus moves to the password field, ready to submit.
            pwd.requestFocus();
        }
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.show();
                // The Handler is created on the main thread, so login() also runs there, 500 ms
                // after the dialog appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        login();
                    }
                }, 500);
            }
        });

        // From here on, WeChat and Weibo login results are delivered to thirdPartyLoginSubscription.
        EventBus.getDefault().register(thirdPartyLoginSubscription);

        // currentLogo() alone decides whether the logo view takes up space (VISIBLE) or is removed
        // (GONE).
        if (currentLogo()) {
            findViewById(R.id.login_home_log).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login_home_log).setVisibility(View.GONE);
        }

        RelativeLayout layout = findViewById(R.id.wx_wb_layout);
        boolean allowWbLogin = MainApplication.getApp().allowWbLogin();
        boolean allowWxLogin = MainApplication.getApp().allowWxLogin();

        // With one provider disabled, its row and the slider are hidden and the other row is
        // centred. With both disabled, the check below hides the whole container.
        if (!allowWxLogin) {
            wxLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams wbParams = (RelativeLayout.LayoutParams) wbLayout.getLayoutParams();
            //在父容器居中
            wbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        if (!allowWbLogin) {
            wbLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams wxParams = (RelativeLayout.LayoutParams) wxLayout.getLayoutParams();
            wxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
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
        EventBus.getDefault().unregister(thirdPartyLoginSubscription);
    }

    /**
     * Shared by the WeChat and Weibo rows. WeChat sends a SendAuth request with scope
     * snsapi_userinfo and state "LoginHomeActivity". A false return from sendReq shows an error
     * toast. Weibo hands off to WBEntryActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();

            switch (view.getId()) {
                case R.id.login_wx:
                    ToastUtil.show(R.string.open_wx);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "LoginHomeActivity";
                    if (!MainApplication.getApp().getWxApi().sendReq(req)) {
                        ToastUtil.show("wechat login error");
                    }
                    break;

                case R.id.login_wb:
                    ToastUtil.show(R.string.open_wb);
                    intent.setClass(getApplication(), WBEntryActivity.class);
                    startActivity(intent);
                    break;
            }

        }
    };

    /**
     * The early return happens only when both fields are empty. A number with an empty password,
     * or a password with an empty number, is still sent to the server.
     */
    private void login() {
        String phoneNum = mobile.getText().toString();
        String password = pwd.getText().toString();
        if (StringUtils.isEmpty(phoneNum) && StringUtils.isEmpty(password)) {
            ToastUtil.show(R.string.input_null);
            loadingDialog.dismiss();
            return;
        }
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phoneNum);
        request.addParams("password", password);
        new RequestLogic.Builder().setTaskId("mobile_login").setRequest(request).
                setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        // On success the session is saved first. Outside hub mode the intent
                        // targets HomeActivity. If MainApplication.getCurrentActivity() returns
                        // null the intent is started; otherwise MainApplication.clearActivities()
                        // is called instead.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            PreferencesStore.getInstance().saveSession(result);
                            ToastUtil.show(R.string.login_success);
                            Intent intent = new Intent();
                            if (!MainApplication.isHub) {
                                intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                            }
                            if (MainApplication.getCurrentActivity() == null) {
                                startActivity(intent);
                            } else {
                                MainApplication.clearActivities();
                            }
                        } else {
                            loadingDialog.dismiss();
                            // Any non-zero respCode is reported through ErrorInfo using the
                            // server's error code.
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    /**
     * Receives WeChat and Weibo results. It runs the same delayed session request as the phone
     * login, but sends provider tokens instead of a password.
     */
    private Subscription<ThirdPartyLoginEvent> thirdPartyLoginSubscription = new Subscription<ThirdPartyLoginEvent>() {

        @Override
        public void handleMessage(final ThirdPartyLoginEvent event) {
            // Stops here if the activity is already finishing, so no dialog or request is started
            // for a closing screen.
            if (isFinishing()) {
                return;
            }
            loadingDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // method 1 sends wechat[...] fields and method 2 sends weibo[...] fields. Any
                    // other value sends a SessionsRequest with no provider fields.
                    final SessionsRequest request = new SessionsRequest(event.method);
                    if (event.method == 1) {
                        request.addParams("wechat[access_token]", event.access_token);
                        request.addParams("wechat[refresh_token]", event.refresh_token);
                        request.addParams("wechat[uid]", event.unionid);
                    } else if (event.method == 2) {
                        request.addParams("weibo[access_token]", event.access_token);
                        request.addParams("weibo[refresh_token]", event.refresh_token);
                        request.addParams("weibo[uid]", event.unionid);
                    }
                    new RequestLogic.Builder().setTaskId("SessionRequest").setRequest(request).
                            setListener(new KoalaTaskListener<SessionResponse>() {
                                @Override
                                protected void onResponse(SessionResponse result) {
                                    if (result.respCode == 0) {
                                        loadingDialog.dismiss();
                                        // An account without a bound mobile goes to
                                        // BindMobileActivity, which gets the session as the
                                        // intent_session extra. The session is not saved here.
                                        if (!result.isBindMobile()) {
                                            Intent intent = new Intent();
                                            intent.putExtra("intent_session", result);
                                            intent.setClass(LoginMobileActivity.this, BindMobileActivity.class);
                                            startActivity(intent);
                                        } else {
                                            PreferencesStore.getInstance().saveSession(result);
                                            ToastUtil.show(R.string.login_success);
                                            Intent intent = new Intent();
                                            if (!MainApplication.isHub) {
                                                // Outside hub mode, the home intent also carries
                                                // MyFragment's class name under
                                                // Constants.INTENT_KEY_FRAGMENT_NAME.
                                                intent.putExtra(Constants.INTENT_KEY_FRAGMENT_NAME, MyFragment.class.getName());
                                                intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                            }
                                            if (MainApplication.getCurrentActivity() == null) {
                                                startActivity(intent);
                                            } else {
                                                MainApplication.clearActivities();
                                            }
                                        }
                                    } else {
                                        // "unbound_account" means the provider account has no user
                                        // yet. The dialog stays up while checkInvitation decides
                                        // whether to register it.
                                        if ("unbound_account".equals(result.respError.code)) {
                                            checkInvitation(event);
                                        } else {
                                            loadingDialog.dismiss();
                                            ErrorInfo.showError(result.respError.code);
                                        }
                                    }
                                }
                            }).build().execute();
                }
            }, 500);
        }
    };

    /**
     * Registration always goes through the avatar download first, so the request can include the
     * provider's profile picture.
     */
    private void buildRegistration(ThirdPartyLoginEvent event) {
        loadAvatar(event);
    }

    /**
     * Network I/O runs on a new thread with a 1000 ms connect and a 2000 ms read timeout. The
     * image is saved under a random UUID name in the message cache directory, then decoded and
     * compressed into avatarByte.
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
                    File dir = SDCardUtil.getMessageCache();
                    File file = new File(dir, "" + UUID.randomUUID());
                    FileOutputStream fos = new FileOutputStream(file);

                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();

                    Bitmap uploadBitmap = BitmapFactory.decodeFile(file.getPath());
                    avatarByte = ImageUtil.compressImage(uploadBitmap, 100);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so userRegister is posted whether or not the download
                    // succeeded. The main looper moves the request and its UI callbacks back onto
                    // the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            userRegister(event);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds a registration from the event's nickname and provider tokens, plus the invitation
     * code and avatar when present. Its success handling matches the session path, but this one
     * also finishes this activity.
     */
    private void userRegister(ThirdPartyLoginEvent event) {
        RegistrationsRequest request = new RegistrationsRequest(event.method);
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
                String base64 = Base64.encodeToString(avatarByte, Base64.DEFAULT);
                request.addParams("avatar[file]", base64);
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            }
        } else {
            if (avatarByte != null) {
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                request.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", body));
            }
        }
        new RequestLogic.Builder().setRequest(request).setTaskId("SessionRequest").setListener(new KoalaTaskListener<SessionResponse>() {
            @Override
            protected void onResponse(SessionResponse result) {
                if (result.respCode == 0) {
                    loadingDialog.dismiss();
                    if (!result.isBindMobile()) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_session", result);
                        intent.setClass(LoginMobileActivity.this, BindMobileActivity.class);
                        startActivity(intent);
                    } else {
                        PreferencesStore.getInstance().saveSession(result);
                        ToastUtil.show(R.string.login_success);
                        Intent intent = new Intent();
                        if (!MainApplication.isHub) {
                            intent.putExtra(Constants.INTENT_KEY_FRAGMENT_NAME, MyFragment.class.getName());
                            intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                        }
                        if (MainApplication.getCurrentActivity() == null) {
                            startActivity(intent);
                        } else {
                            MainApplication.clearActivities();
                        }
                        // Only the bound-mobile success branch closes this screen. The
                        // BindMobileActivity branch leaves it on the back stack.
                        finish();
                    }
                } else {
                    loadingDialog.dismiss();
                    ErrorInfo.showError(result.respError.code);
                }
            }
        }).build().execute();
    }

    /**
     * A null event means the toolbar's register item was tapped. A non-null event means a WeChat
     * or Weibo login found no bound account. Hub mode skips the invitation lookup for such an
     * account and registers it straight away.
     */
    private void checkInvitation(final ThirdPartyLoginEvent event) {
        if (MainApplication.isHub && event != null) {
            buildRegistration(event);
        } else {
            InvitationRequest request = new InvitationRequest();
            new RequestLogic.Builder().setRequest(request).setTaskId("invitation").setListener(new KoalaTaskListener<InvitationResponse>() {
                @Override
                protected void onResponse(InvitationResponse result) {
                    // myapp_url is saved from every successful invitation response, whichever path
                    // called this method.
                    if (result.respCode == 0) {
                        PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                        isInvitation = result.enable_invitation_code;
                        if (event == null) {
                            // Register-menu path. With invitations enabled the user goes to
                            // InvitationActivity; otherwise to UserRegisterActivity with
                            // FLAG_ACTIVITY_CLEAR_TOP. Either way this screen finishes.
                            if (isInvitation) {
                                Intent intent = new Intent();
                                intent.setClass(LoginMobileActivity.this, InvitationActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(LoginMobileActivity.this, UserRegisterActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The typed number is passed on only if StringUtils.isTruePhoneNum
                                // accepts it. Otherwise the register screen opens without it.
                                if (StringUtils.isTruePhoneNum(mobile.getText().toString())) {
                                    intent.putExtra("intent_phone_num", mobile.getText().toString());
                                }
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // Third-party path. Registration goes ahead when invitations are
                            // disabled or invitationCode is already filled. Otherwise the user is
                            // sent to InvitationActivity with an explanatory toast.
                            if (isInvitation) {
                                if (StringUtils.isEmpty(invitationCode)) {
                                    loadingDialog.dismiss();
                                    ToastUtil.show(R.string.login_invitation_info);
                                    Intent intent = new Intent();
                                    intent.setClass(LoginMobileActivity.this, InvitationActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    buildRegistration(event);
                                }
                            } else {
                                buildRegistration(event);
                            }
                        }
                    } else {
                        // A failed invitation lookup dismisses the dialog and shows the server
                        // error, so no registration is attempted.
                        loadingDialog.dismiss();
                        ErrorInfo.showError(result.respError.code);
                    }
                }
            }).build().execute();
        }
    }
}
