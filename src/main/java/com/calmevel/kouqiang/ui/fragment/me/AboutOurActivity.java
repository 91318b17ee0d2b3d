/*
 * Shows the about screen: a toolbar whose back arrow closes it, the app's version name, a row that
 * opens the privacy page in WebViewActivity and a row that starts a feedback email.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.SoleToolbar;

public class AboutOurActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_our);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.about));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        MyTextView appVersion = findViewById(R.id.tv_app_version);
        // The app_version string is used as a format pattern, with the version name as its single
        // argument.
        appVersion.setText(String.format(MainApplication.getApp().getString(R.string.app_version), MainApplication.getApp().getVersionName()));
        findViewById(R.id.about_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AboutOurActivity.this, WebViewActivity.class);
                // Title and page address are passed as extras under these two keys; the address is
                // the share host followed by "/privacy".
                intent.putExtra("intent_toolbar_titile", MainApplication.getApp().getString(R.string.app_name));
                intent.putExtra("intent_web_url", NetworkConstants.getInstance().getShareHost() + "/privacy");
                startActivity(intent);
            }
        });
        findViewById(R.id.send_feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });
    }

    /**
     * Returns this package's versionCode from PackageManager, or 0 when the package info cannot be
     * found.
     */
    public int getVersionCode() {
        PackageManager manager = this.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionCode = info.versionCode;// 获得版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void sendFeedBack() {
        // ACTION_SEND with type message/rfc822 builds a mail intent. Recipients and copies go in
        // as string arrays, the subject is the feedback title followed by the app name, and the
        // body is the feedback text, the app name and a colon.
        Intent data = new Intent(Intent.ACTION_SEND);
        String[] tos = {"support@feedback.example"};
        String[] ccs = {"dev1@feedback.example", "dev2@feedback.example"};
        data.putExtra(Intent.EXTRA_EMAIL, tos);
        data.putExtra(Intent.EXTRA_CC, ccs);
        data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_title) + getString(R.string.app_name));
        data.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_feedback_body) + getString(R.string.app_name) + ":");
        data.setType("message/rfc822");
        // Wrapped in a chooser so the user picks the mail app each time.
        startActivity(Intent.createChooser(data, getString(R.string.email_feedback_choose)));
    }
}
