/*
 * Shows the signed-in user's avatar and phone number and offers two actions: resetting the
 * password or binding the account to a new phone number. Rebinding is a chain of steps. A dialog
 * collects the new number and an SMS code. getPhoneCode asks the server to send the code and
 * starts a 60-second countdown on the dialog's button. Confirming the dialog calls verifyCode, and
 * only a successful verification reaches AccountBindOperation.changeMobile. The displayed info is
 * reloaded from PreferencesStore on create and on every UpdateUserInfoEvent, through a
 * subscription that is registered in onCreate and unregistered in onDestroy.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.VerificationCodeRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.me.UpdateUserInfoEvent;
import com.calmevel.kouqiang.utils.CountDownTimerUtils;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.facebook.drawee.view.SimpleDraweeView;

public class MobileSettingActivity extends BaseActivity {

    private SimpleDraweeView avatar;
    private MyTextView phoneNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbund);
        avatar = findViewById(R.id.unbund_my_avatar);
        phoneNum = findViewById(R.id.tv_unbind_phone_num);
        MyButton btn_change = findViewById(R.id.btn_change_phone_num);
        MyButton btn_reset = findViewById(R.id.btn_change_pwd);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_mobile);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must run after the findViewById calls above, because initView writes into avatar and
        // phoneNum.
        initView();
        btn_reset.setOnClickListener(btnClick);
        btn_change.setOnClickListener(btnClick);

        // Paired with the unregister in onDestroy, so that events only refresh this screen while
        // it exists.
        EventBus.getDefault().register(updateUserInfoEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(updateUserInfoEventSubscription);
    }

    /**
     * Reads the cached SessionResponse rather than querying the server. The avatar URI is the
     * stored url with the suffix from StringUtils.buildImageResize for this view appended.
     */
    private void initView() {
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        avatar.setImageURI(userInfo.avatar.url + StringUtils.buildImageResize(avatar));
        phoneNum.setText(userInfo.phone_number);
    }

    /**
     * One listener is shared by both buttons and dispatches on the view id; clicks from any other
     * id fall through and do nothing.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 重置密码
                case R.id.btn_change_pwd:
                    Intent intent = new Intent();
                    intent.setClass(MobileSettingActivity.this, AuthCodeActivity.class);
                    // These extras tell AuthCodeActivity to run in password-reset mode, with the
                    // number taken from the stored user info rather than typed by the user.
                    intent.putExtra("intent_reset_pwd", true);
                    intent.putExtra("intent_phone_num", PreferencesStore.getInstance().getUserInfo().phone_number);
                    startActivity(intent);
                    break;
                // 换绑
                case R.id.btn_change_phone_num:
                    changeMobileDialog();
                    break;
            }
        }
    };

    /**
     * 手机换绑
     */
    private void changeMobileDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialog = inflater.inflate(R.layout.layout_bind_mobile, findViewById(R.id.layout_bind_mobile));
        final EditText bind_phone = dialog.findViewById(R.id.bind_phone);
        final EditText bind_phone_code = dialog.findViewById(R.id.bind_phone_code);
        final EditText bind_phone_pwd = dialog.findViewById(R.id.bind_phone_pwd);
        FrameLayout layout_password = dialog.findViewById(R.id.layout_password);
        final MyTextView bind_phone_code_btn = dialog.findViewById(R.id.bind_phone_code_btn);
        // The password row is hidden here, so the dialog only asks for the new number and the SMS
        // code.
        layout_password.setVisibility(View.GONE);
        bind_phone_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read when the button is clicked, so the code goes to whatever
                // number is typed at that moment.
                getPhoneCode(bind_phone.getText().toString(), bind_phone_code_btn);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_update_phone);
        builder.setView(dialog);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Fields are read when the dialog is confirmed. No local check is made on the
                // code, so an empty code is still sent and the server's answer decides.
                verifyCode(bind_phone.getText().toString(), bind_phone_code.getText().toString(), bind_phone_pwd.getText().toString());
            }
        });
        // The listener is empty because AlertDialog already dismisses itself when one of its
        // buttons is pressed.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneCode(String phoneNum,final MyTextView tv) {
        // An empty number only shows a toast, and no request is sent.
        if (StringUtils.isEmpty(phoneNum)) {
            ToastUtil.show(R.string.phone_is_empty);
        } else {
            // The constructor takes 0 here and 1 in verifyCode; this argument is what sets the two
            // requests apart, besides their parameters and task ids.
            final VerificationCodeRequest request = new VerificationCodeRequest(0);
            request.addParams("phone_number", phoneNum);
            request.addParams("method", "sms");
            request.addParams("reason", "change_phone_number");
            new RequestLogic.Builder().setTaskId("Verification_get_code").setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            // A respCode of 0 counts as success. The countdown on tv lasts 60000
                            // ms and ticks every 1000 ms, which is 60 ticks. On failure, the
                            // server's error code is shown through ErrorInfo and no timer starts.
                            if (result.respCode == 0) {
                                CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(tv, 60000L, 1000L);
                                mCountDownTimerUtils.start();
                            } else {
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    }).build().execute();
        }
    }

    /**
     * 验证验证码
     * @param phoneNum 手机号码
     * @param code 验证码
     * @param pwd 密码
     */
    private void verifyCode(final String phoneNum , String code, String pwd){
        // Sends the same reason as getPhoneCode, so the server checks the code against the
        // change_phone_number request.
        final VerificationCodeRequest request = new VerificationCodeRequest(1);
        request.addParams("phone_number",phoneNum);
        request.addParams("code",code);
        request.addParams("reason","change_phone_number");
        new RequestLogic.Builder().setTaskId("Verification_verify_code").setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                              // phoneNum is final so this callback can still use it when the
                              // response arrives. The rebind happens only after the server accepts
                              // the code.
                              AccountBindOperation.changeMobile(phoneNum);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    /**
     * Created together with the activity, so it exists before onCreate registers it. Each event
     * reloads the avatar and number from the stored user info.
     */
    Subscription<UpdateUserInfoEvent> updateUserInfoEventSubscription =
            new Subscription<UpdateUserInfoEvent>() {
                @Override
                public void handleMessage(UpdateUserInfoEvent event) {
                    initView();
                }
            };


}
