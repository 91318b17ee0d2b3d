/*
 * Lets the user edit their profile bio, with a limit of 50 characters. The starting text arrives
 * as the "intent_bio" extra. A text watcher keeps a remaining-characters counter up to date and
 * clears the message line on every edit. The commit menu item runs submit, which shows the limit
 * message for text that is too long, closes the screen when the text matches the bio stored in
 * PreferencesStore, and otherwise sends an update request. A successful response is saved back to
 * PreferencesStore before the activity finishes.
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
import com.calmevel.kouqiang.network.request.UpdateUserInfoRequest;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;

public class MyProfileBioActivity extends BaseActivity {

    /**
     * bioInfoTv shows the length-limit message, and bioSize shows how many of the 50 characters
     * are left.
     */
    private MyTextView bioInfoTv, bioSize;
    private EditText bio;
    /**
     * Shown while the update request runs, and dismissed in both branches of its response.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_bio);

        String bioStr = getIntent().getStringExtra("intent_bio");

        loadingDialog = new LoadingDialog(this);
        SoleToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.bio);
        myToolbar.setNavigationIcon(R.mipmap.icon_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bioInfoTv = findViewById(R.id.input_bio_info);
        bioSize = findViewById(R.id.input_text_limit);
        bioSize.setTextColor(getResources().getColor(R.color.light));
        bio = findViewById(R.id.input_text);
        // The watcher is attached before the prefilled text is set, so setText runs it and the
        // counter starts at the right value: a 12-character bio shows 38.
        bio.addTextChangedListener(watcher);
        if (!StringUtils.isEmpty(bioStr)) {
            bio.setText(bioStr);
            // Puts the cursor after the prefilled text so the user can keep typing.
            bio.setSelection(bio.getText().length());
        }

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
            bioInfoTv.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter is 50 minus the current length and goes negative past the limit: 53
            // characters show -3 in red, and exactly 50 show 0 in the light color.
            bioSize.setText(String.valueOf(50 - s.length()));
            if (s.toString().length() > 50) {
                bioSize.setTextColor(getResources().getColor(R.color.red));
            } else {
                bioSize.setTextColor(getResources().getColor(R.color.light));
            }
        }
    };

    private void submit() {
        String bioInfo = bio.getText().toString();
        if (bioInfo.length() <= 0) {
            finish();
        }

        // Text over 50 characters is refused before any request is made, and the message stays
        // until the next edit clears it.
        if (bioInfo.length() > 50) {
            bioInfoTv.setText(R.string.bio_length_limit);
        } else if (bioInfo.equals(PreferencesStore.getInstance().getUserInfo().bio)) {
            finish();
        } else {
            updateUserBio(bioInfo);
        }
    }

    /**
     * Sends the new bio under the "bio" key. On respCode 0 the returned session is stored as the
     * user info, so later reads of PreferencesStore see the new bio, and then the screen closes.
     * On any other code the error for respError.code is shown and the screen stays open for
     * another try.
     */
    private void updateUserBio(String bio) {
        loadingDialog.show();
        UpdateUserInfoRequest request = new UpdateUserInfoRequest();
        request.addParams("bio", bio);

        new RequestLogic.Builder().setTaskId("bio")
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
