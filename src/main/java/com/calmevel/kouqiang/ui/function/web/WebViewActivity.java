/*
 * Loads the web page named in the launching intent into a WebView with JavaScript on, under a
 * toolbar whose title also comes from the intent and whose back icon finishes the activity.
 */
package com.calmevel.kouqiang.ui.function.web;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.views.MyToolbar;

/**
 * Shows the page of "intent_web_url" under a toolbar titled "intent_toolbar_titile".
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        MyToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setTitle(getIntent().getStringExtra("intent_toolbar_titile"));
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing closes the screen at once; it does not step back through the WebView's
                // page history first.
                finish();
            }
        });
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // The URL extra is read each time the activity is created, so a recreated activity reloads
        // the page from its start.
        webView.loadUrl(getIntent().getStringExtra("intent_web_url"));
    }
}
