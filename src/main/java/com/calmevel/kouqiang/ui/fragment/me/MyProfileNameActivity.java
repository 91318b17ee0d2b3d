/*
 * Lets the user change their username, which must be 2 to 15 characters long. The current name
 * arrives as the "intent_userName" extra. On commit, submit checks the length locally and closes
 * the screen if the name equals the stored one. Otherwise it chains two requests: a nickname
 * validation request, then, only if the server marks the name valid, an update request whose
 * result is saved to PreferencesStore before the screen closes. One loading dialog covers both
 * requests; each failing branch dismisses it and leaves the screen open.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.NicknameRequest;
import com.calmevel.kouqiang.network.request.UpdateUserInfoRequest;
import com.calmevel.kouqiang.network.response.NicknameResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;

public class MyProfileNameActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    /**
     * Shows either the length message or the server's reason for refusing a name, and is cleared
     * on each edit.
     */
    private MyTextView nameCheck;
    private EditText name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_name);

        String username = getIntent().getStringExtra("intent_userName");


        loadingDialog = new LoadingDialog(this);
        SoleToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.username);
        myToolbar.setNavigationIcon(R.mipmap.icon_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameCheck = findViewById(R.id.input_name_info);
        name = findViewById(R.id.input_text);

        if (!StringUtils.isEmpty(username)) {
            name.setText(username);
            name.setSelection(name.getText().length());
        }
        // Added after the prefilled text is set, so filling the field does not run the watcher.
        name.addTextChangedListener(watcher);

        setMenu(myToolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submit();
                return false;
            }
        });
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nameCheck.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void submit() {
        String userName = name.getText().toString();

        // Length is counted in Java chars: "A" (1) and any 16-character name are refused, while
        // "Ann" (3) goes on to the next checks.
        if (userName.length() < 2 || userName.length() > 15) {
            nameCheck.setText(R.string.input_nickname_limit);
        } else if (userName.equals(PreferencesStore.getInstance().getUserInfo().username)) {
            finish();
        } else {
            checkNickname(userName);
        }
    }

    /**
     * The dialog shown here is not dismissed on the valid path; updateUserName's response does
     * that, so the spinner stays up across both calls.
     */
    private void checkNickname(final String nickname) {
        loadingDialog.show();
        NicknameRequest request = new NicknameRequest();
        request.addParams("username", nickname);
        new RequestLogic.Builder().setTaskId("validates_nickname")
                .setRequest(request).setListener(new KoalaTaskListener<NicknameResponse>() {
                    @Override
                    protected void onResponse(NicknameResponse result) {
                        // respCode 0 only means the check itself ran; result.validate then says
                        // whether the name is allowed.
                        if (result.respCode == 0) {
                            if (result.validate) {
                                updateUserName(nickname);
                            } else {
                                loadingDialog.dismiss();
                                // A refused name shows the text looked up for "username_" plus the
                                // server's code, so code 3 looks up "username_3".
                                nameCheck.setText(ErrorInfo.getErrorByCode("username_" + result.code));
                            }
                        } else {
                            ErrorInfo.showError(result.respError.code);
                            loadingDialog.dismiss();
                        }
                    }
                }).build().execute();
    }

    /**
     * Sends only the username field. On respCode 0 the returned session replaces the stored user
     * info before the screen closes; otherwise the error for respError.code is shown and the user
     * can try again.
     */
    private void updateUserName(String userName) {
        UpdateUserInfoRequest request = new UpdateUserInfoRequest();
        request.addParams("username", userName);
        new RequestLogic.Builder().setTaskId("user")
                .setRequest(request).setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveUserInfo(result);
                            loadingDialog.dismiss();
                            finish();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                            loadingDialog.dismiss();
                        }
                    }
                }).build().execute();
    }
}
