/*
 * Sets a new password for the phone number passed in the intent. onCreate wires the toolbar's back
 * button and the submit button, and submit calls resetPwd. resetPwd validates the two fields
 * locally and then sends the phone number and new password without an auth header. On success, a
 * user with no stored session is sent to the mobile login screen; otherwise a LogoutEvent is
 * posted and the home screen opens.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.LogoutEvent;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ResetPwdRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.SoleToolbar;

public class ResetPwdActivity extends BaseActivity {

    private EditText etPwd, etPwdAgain;
    private String phoneNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_reset_pwd);
        currentColor();
        Drawable drawable = currentBtnBg();
        phoneNum = getIntent().getStringExtra("intent_phone_num");
        etPwd = findViewById(R.id.reset_pwd_pwd);
        etPwdAgain = findViewById(R.id.reset_pwd_pwd_again);
        MyButton btnSubmit = findViewById(R.id.reset_pwd_submit);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.clearBottomSlide();
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSubmit.setBackgroundDrawable(drawable);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPwd();
            }
        });
    }

    private void resetPwd() {
        String pwd = etPwd.getText().toString();
        String pwdAgain = etPwdAgain.getText().toString();
        // The input_null message appears only when both fields are empty. If just one field is
        // empty, the code falls through to the mismatch check; for example, "" and "abc" give
        // pwd_not_equal.
        if (StringUtils.isEmpty(pwd) && StringUtils.isEmpty(pwdAgain)) {
            ToastUtil.show(R.string.input_null);
        } else if (!pwd.equals(pwdAgain)) {
            ToastUtil.show(R.string.pwd_not_equal);
        } else if (pwdAgain.length() < 6) {
            ToastUtil.show(R.string.pwd_is_less);
        } else if (pwdAgain.length() > 16) {
            ToastUtil.show(R.string.pwd_is_more);
        } else {
            ResetPwdRequest request = new ResetPwdRequest();
            request.addParams("phone_number", phoneNum);
            request.addParams("new_password", pwd);
            new RequestLogic.Builder().setTaskId("reset_password ").setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
                @Override
                protected void onResponse(GeneralResponse result) {
                    if (result.respCode == 0) {
                        ToastUtil.show(R.string.reset_pwd_success);
                        // With no stored session, the user goes to the mobile login screen.
                        // Otherwise a LogoutEvent is posted first, so that subscribers can end the
                        // current session, and the home screen opens.
                        if (PreferencesStore.getInstance().getSession() == null) {
                            Intent intent = new Intent();
                            intent.setClass(ResetPwdActivity.this, LoginMobileActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            EventBus.getDefault().post(new LogoutEvent());
                            Intent intent = new Intent();
                            intent.setClass(ResetPwdActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // A failed reset stays on this screen, and the server error code is shown
                        // through ErrorInfo.
                        ErrorInfo.showError(result.respError.code);
                    }
                }
            }).build().execute();
        }
    }
}
