/*
 * Lets the user enter a six-character invitation code, checks it with the server, and opens
 * registration carrying the code when the server reports it available; a login button leads to
 * mobile login instead. Every text change resets the field's style. When the text reaches exactly
 * six characters, a check is scheduled on the main thread 250 ms later. Each resume checks runtime
 * permissions, and a denial from PermissionsActivity finishes the screen.
 */
package com.calmevel.kouqiang.controller;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.CheckInvitationRequest;
import com.calmevel.kouqiang.network.response.CheckInvitationResponse;
import com.calmevel.kouqiang.ui.function.login.LoginMobileActivity;
import com.calmevel.kouqiang.ui.function.login.UserRegisterActivity;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PermissionsChecker;
import com.calmevel.kouqiang.views.MyTextView;

/**
 * 邀请码界面
 */
public class InvitationActivity extends BaseActivity {

    private EditText etInvitation;
    private MyTextView info;
    /**
     * Holds the server's last verdict. It is set from result.available on success and to false on
     * an error response.
     */
    private boolean available;

    private PermissionsChecker mPermissionsChecker;
    /*
        权限适配
     */
    private static final int REQUEST_CODE = 0;
    /**
     * The same three permissions as the home screen, re-checked on every resume.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_invitation);

        mPermissionsChecker = new PermissionsChecker(this);

        etInvitation = findViewById(R.id.et_my_invitation);
        info = findViewById(R.id.tv_invitation_info);
        etInvitation.addTextChangedListener(watcher);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.login_home_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on every resume, including the return from PermissionsActivity, so missing
        // permissions are requested again.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a denial result for REQUEST_CODE finishes the screen.
        if (requestCode == REQUEST_CODE
                && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is read from the field rather than from s. The local copy is final so the
            // delayed runnable checks the exact text seen now.
            final String invitation = etInvitation.getText().toString();

            // Resetting the background and text colour on every change clears the highlight that
            // an unavailable result applies.
            etInvitation.setBackground(getResources().getDrawable(R.drawable.private_letter_edit_bg));
            info.setTextColor(getResources().getColor(R.color.gray));

            // For example, typing "ABC123" shows the checking text and, after 250 ms, sends
            // "ABC123". Five or seven characters show the input prompt instead. Each time the
            // length becomes six, a separate delayed check is posted with that text.
            if (invitation.length() == 6){
                info.setText(R.string.invitation_check);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkInvitationCode(invitation);
                    }
                }, 250);
            }else {
                info.setText(R.string.input_invitation);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void startUserLogin(){
        Intent intent = new Intent();
        intent.setClass(this, LoginMobileActivity.class);
        startActivity(intent);
    }

    private void startUserRegister(String invitation){
        Intent intent = new Intent();
        intent.setClass(this, UserRegisterActivity.class);
        intent.putExtra("intent_invitation", invitation);
        startActivity(intent);
    }

    private void checkInvitationCode(final String invitation){

        CheckInvitationRequest request = new CheckInvitationRequest();
        // The code is sent as the "code" parameter of the check request.
        request.addParams("code", invitation);

        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("checkInvitationCode")
                .setListener(new KoalaTaskListener<CheckInvitationResponse>() {
                    @Override
                    protected void onResponse(CheckInvitationResponse result) {
                        if (result.respCode == 0){
                            // An available code shows the success text, puts the code into the
                            // hint and opens registration with it as "intent_invitation". This
                            // screen stays open behind the registration screen.
                            available = result.available;
                            if (available) {
                                info.setText(R.string.invitation_success);
                                etInvitation.setHint(invitation);
                                startUserRegister(invitation);
                            }else {
                                // An unavailable code switches the field to the highlighted
                                // background and the focus colour, and shows the unavailable
                                // message.
                                etInvitation.setBackground(getResources().getDrawable(R.drawable.invitation_select_bg));
                                info.setTextColor(getResources().getColor(R.color.focus));
                                info.setText(R.string.invitation_unavailable);
                            }

                        }else {
                            // A non-zero respCode shows the server error and marks the code as not
                            // available.
                            ErrorInfo.showError(result.respError.code);
                            available = false;
                        }
                    }
                }).build().execute();
    }

}
