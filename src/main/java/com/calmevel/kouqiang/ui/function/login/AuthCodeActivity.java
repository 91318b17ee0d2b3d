/*
 * Lets the user confirm a phone number with an SMS code, either to register or to reset a
 * password, depending on a boolean extra read in onCreate. onCreate reads the phone, password and
 * invitation extras and wires the toolbar, the code link and the submit button. getAuthCode asks
 * the server to send a code and restarts the countdown. verifyCode checks the typed code and, if
 * it is verified, opens either the nickname screen with a request built by getRegisterRequest or
 * the reset screen. Both requests send a reason parameter chosen by the same mode flag.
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
 * 验证码
 */
public class AuthCodeActivity extends BaseActivity {

    private EditText etPhone;
    private EditText etCode;
    private MyTextView authCodeText;

    /**
     * Starts as the intent's phone number, but getAuthCode, verifyCode and getRegisterRequest each
     * overwrite it from the phone field, so edits made on screen take precedence.
     */
    private String phoneNum;
    /**
     * Password passed in by the previous screen. It is used only in getRegisterRequest and is null
     * if the extra was not supplied.
     */
    private String pwd;
    private String invitationCode;
    private LoadingDialog loadingDialog;
    /**
     * Countdown on the code link. It is created in onCreate only in registration mode and
     * otherwise only after a successful send, so it can still be null when verifyCode runs.
     */
    private CountDownTimerUtils mCountDownTimerUtils;
    /**
     * Mode flag from the intent_reset_pwd extra, false when the extra is absent, meaning
     * registration. It selects the reason parameter, whether the phone field is locked, and where
     * a verified code leads.
     */
    private boolean resetPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_auth_code);
        currentColor();
        Drawable drawable = currentBtnBg();
        resetPwd = getIntent().getBooleanExtra("intent_reset_pwd", false);
        phoneNum = getIntent().getStringExtra("intent_phone_num");
        pwd = getIntent().getStringExtra("intent_phone_pwd");
        invitationCode = getIntent().getStringExtra("intent_invitation");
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
        etPhone = findViewById(R.id.auth_phone_num);
        etCode = findViewById(R.id.auth_phone_code);
        authCodeText = findViewById(R.id.auth_get_auth_code);
        // A supplied phone number is filled in and focus moves straight to the code field.
        if (!StringUtils.isEmpty(phoneNum)) {
            etPhone.setText(phoneNum);
            etCode.requestFocus();
        }
        // In reset mode a supplied number is locked, so the code is checked for that number; with
        // no number the field stays editable. Registration mode instead shows the link and starts
        // the countdown at once, without sending any request from this screen.
        if (resetPwd) {
            if (!StringUtils.isEmpty(phoneNum)) {
                etPhone.setFocusable(false);
                etPhone.setEnabled(false);
            }
        } else {
            //验证码倒计时
            authCodeText.setVisibility(View.VISIBLE);
            mCountDownTimerUtils = new CountDownTimerUtils(authCodeText, 60000, 1000);
            mCountDownTimerUtils.start();
        }
        authCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthCode();
            }
        });

        MyButton btnNext = findViewById(R.id.btn_auth_submit);
        btnNext.setBackgroundDrawable(drawable);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown first, and verifyCode runs 500 ms later through a
                // Handler on the UI thread. verifyCode dismisses the dialog on its empty-code
                // return and in both response branches.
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
        // Reads the number fresh from the field. An empty number shows a toast and sends nothing.
        phoneNum = etPhone.getText().toString();
        if (StringUtils.isEmpty(phoneNum)) {
            ToastUtil.show(R.string.phone_is_empty);
            return;
        }
        VerificationCodeRequest request = new VerificationCodeRequest(0);
        request.addParams("phone_number", phoneNum);
        request.addParams("method", "sms");
        // The reason is reset_password when resetPwd is true and registration otherwise.
        // verifyCode sends the same value, so the send and verify requests agree.
        if (resetPwd) {
            request.addParams("reason", "reset_password");
        } else {
            request.addParams("reason", "registration");
        }
        new RequestLogic.Builder()
                .setTaskId("Verification_get_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        // A respCode of 0 shows the link and puts a new countdown in the field.
                        // Any other value passes the server's error code to ErrorInfo.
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
        // An empty code stops here. The dialog shown by the submit click has to be dismissed on
        // this path, or it would stay on screen.
        if (StringUtils.isEmpty(code)) {
            loadingDialog.dismiss();
            ToastUtil.show(R.string.auth_code_is_empty);
            return;
        }
        VerificationCodeRequest request = new VerificationCodeRequest(1);
        request.addParams("phone_number", phoneNum);
        request.addParams("code", code);
        if (resetPwd) {
            request.addParams("reason", "reset_password");
        } else {
            request.addParams("reason", "registration");
        }
        new RequestLogic.Builder()
                .setTaskId("Verification_verify_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<VerifyCodeResponse>() {
                    @Override
                    protected void onResponse(VerifyCodeResponse result) {
                        // A respCode of 0 only means the request succeeded; result.verified then
                        // says whether the code matched. The countdown is stopped (cancel followed
                        // by an explicit onFinish) before that check, so a wrong code shows
                        // auth_code_fail with the timer already ended.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            // 未点击获取验证码时计时器尚未创建
                            if (mCountDownTimerUtils != null) {
                                mCountDownTimerUtils.cancel();
                                mCountDownTimerUtils.onFinish();
                            }
                            if (result.verified) {
                                // Registration moves on to the nickname screen carrying the
                                // request from getRegisterRequest and leaves this screen on the
                                // back stack. Reset opens ResetPwdActivity with the phone number
                                // and finishes this screen.
                                if (!resetPwd) {
                                    //跳到昵称设置页面
                                    Intent intent = new Intent();
                                    intent.setClass(getApplication(), ModifyNicknameActivity.class);
                                    intent.putExtra("intent_register_type", getRegisterRequest());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplication(), ResetPwdActivity.class);
                                    intent.putExtra("intent_phone_num", phoneNum);
                                    startActivity(intent);
                                    finish();
                                }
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

    /**
     * 注册请求参数
     */
    private RegistrationsRequest getRegisterRequest() {
        // Builds the registration parameters from the current phone field and the password extra,
        // adding the invitation code only when it is non-empty. The request is handed to the next
        // screen as an intent extra.
        phoneNum = etPhone.getText().toString();
        RegistrationsRequest request = new RegistrationsRequest(0);
        request.addParams("phone_number", phoneNum);
        request.addParams("password", pwd);
        if (!StringUtils.isEmpty(invitationCode)) {
            request.addParams("invitation_code", invitationCode);
        }
        return request;
    }
}
