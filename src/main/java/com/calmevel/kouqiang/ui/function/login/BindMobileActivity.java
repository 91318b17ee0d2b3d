/*
 * Collects and verifies an SMS code for a phone number, either to bind a mobile to an existing
 * session or, when there is no session, for registration. onCreate reads the session, a
 * registration request and a header image URL from the intent. getAuthCode requests a code and
 * starts the countdown on success. verifyCode checks the typed code after the submit button's 500
 * ms delay. A verified code always leads to the nickname screen, which receives the session,
 * registration request, header URL and phone number as extras.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.RegistrationsRequest;
import com.calmevel.kouqiang.network.request.VerificationCodeRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.VerifyCodeResponse;
import com.calmevel.kouqiang.utils.CountDownTimerUtils;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;

/**
 * 绑定手机号获取验证码
 */
public class BindMobileActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etCode;
    private MyTextView authCodeText;

    private String phoneNum;

    /**
     * Received from the previous screen and only forwarded to the nickname screen; this activity
     * adds no parameters to it.
     */
    private RegistrationsRequest registrationsRequest;
    private LoadingDialog loadingDialog;
    /**
     * Created only after a successful code request, because onCreate starts no countdown here, so
     * verifyCode must null-check it.
     */
    private CountDownTimerUtils mCountDownTimerUtils;
    /**
     * Null when the intent has no intent_session extra. When present, both requests switch to the
     * bind_mobile reason and carry an Authorization header.
     */
    private SessionResponse session;
    /**
     * Header image URL, forwarded unchanged to the nickname screen.
     */
    private String headerUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_bind_mobile);
        currentColor();
        Drawable drawable = currentBtnBg();
        session = (SessionResponse) getIntent().getSerializableExtra("intent_session");
        registrationsRequest = (RegistrationsRequest) getIntent().getSerializableExtra("intent_register_type");
        headerUrl = getIntent().getStringExtra("intent_wx_header_url");
        loadingDialog = new LoadingDialog(this);

        SoleToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.clearBottomSlide();
        myToolbar.setNavigationIcon(R.mipmap.icon_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        etPhone = findViewById(R.id.bind_mobile_phone_num);
        etCode = findViewById(R.id.bind_mobile_auth_code);
        authCodeText = findViewById(R.id.bind_mobile_get_auth_code);
        authCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthCode();
            }
        });

        MyButton btnNext = findViewById(R.id.bind_mobile_submit);
        btnNext.setBackgroundDrawable(drawable);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before verifyCode runs 500 ms later on the UI thread.
                // verifyCode dismisses it on the empty-code return and in both response branches.
                loadingDialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyCode();
                    }
                }, 500);
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        // An empty number shows a toast and no request is sent.
        phoneNum = etPhone.getText().toString();
        if (StringUtils.isEmpty(phoneNum)) {
            ToastUtil.show(R.string.phone_is_empty);
            return;
        }
        VerificationCodeRequest request = new VerificationCodeRequest(0);
        request.addParams("phone_number", phoneNum);
        request.addParams("method", "sms");
        // With a session, the access token goes into the Authorization header as "token " plus its
        // value and the reason is bind_mobile. Without one, that header is not added and the
        // reason is registration. verifyCode follows the same rule.
        if (session != null) {
            request.addHeaders("Authorization", "token " + session.access_token.token);
            request.addParams("reason", "bind_mobile");
        } else {
            request.addParams("reason", "registration");
        }
        new RequestLogic.Builder()
                .setTaskId("Verification_get_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        // A respCode of 0 shows the link and starts a fresh countdown. Any other
                        // value passes the server's error code to ErrorInfo.
                        if (result.respCode == 0) {
                            authCodeText.setVisibility(View.VISIBLE);
                            mCountDownTimerUtils = new CountDownTimerUtils(authCodeText, 60000, 1000);
                            mCountDownTimerUtils.start();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    /**
     * 验证验证码
     */
    private void verifyCode() {
        phoneNum = etPhone.getText().toString();
        String code = etCode.getText().toString();
        // An empty code returns here and must dismiss the dialog shown by the submit click.
        if (StringUtils.isEmpty(code)) {
            loadingDialog.dismiss();
            ToastUtil.show(R.string.auth_code_is_empty);
            return;
        }
        VerificationCodeRequest request = new VerificationCodeRequest(1);
        request.addParams("phone_number", phoneNum);
        request.addParams("code", code);
        if (session != null) {
            request.addHeaders("Authorization", "token " + session.access_token.token);
            request.addParams("reason", "bind_mobile");
        } else {
            request.addParams("reason", "registration");
        }
        new RequestLogic.Builder()
                .setTaskId("Verification_verify_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<VerifyCodeResponse>() {
                    @Override
                    protected void onResponse(VerifyCodeResponse result) {
                        // A respCode of 0 means the request succeeded; result.verified decides
                        // whether the code matched. The countdown is ended before that check
                        // either way.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            // 未点击获取验证码时计时器尚未创建
                            if (mCountDownTimerUtils != null) {
                                mCountDownTimerUtils.cancel();
                                mCountDownTimerUtils.onFinish();
                            }
                            // Unlike the reset path of the code screen, this screen is not
                            // finished after opening the nickname screen. session and
                            // registrationsRequest are forwarded even when null.
                            if (result.verified) {
                                //跳到昵称设置页面
                                Intent intent = new Intent();
                                intent.setClass(getApplication(), ModifyNicknameActivity.class);
                                intent.putExtra("intent_register_type", registrationsRequest);
                                intent.putExtra("intent_wx_header_url", headerUrl);
                                intent.putExtra("intent_session", session);
                                intent.putExtra("intent_phone_num", phoneNum);
                                startActivity(intent);
                            } else {
                                ToastUtil.show(R.string.auth_code_fail);
                            }
                        } else {
                            loadingDialog.dismiss();
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

}
