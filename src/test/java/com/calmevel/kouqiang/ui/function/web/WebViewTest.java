/*
 * Checks the about screen's privacy entry. The click's recorded intent is started with
 * host.follow. The web screen must show the app name, load "/privacy" on the share host with
 * JavaScript enabled, and finish when its left bar button is tapped.
 */
package com.calmevel.kouqiang.ui.function.web;

import android.app.Activity;
import android.webkit.WebView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.ui.fragment.me.AboutOurActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebViewTest extends AppTest {

    @Test
    public void thePrivacyPageOpensInTheWebScreenAndBackCloses() {
        AboutOurActivity about = host.start(AboutOurActivity.class);
        about.findViewById(R.id.about_info).performClick();
        Activity web = host.follow();
        assertTrue(web instanceof WebViewActivity);
        assertTrue(shows(web, web.getString(R.string.app_name)));
        WebView view = web.findViewById(R.id.web_view);
        // Robolectric's WebView shadow records the last URL passed to loadUrl, so nothing is
        // fetched.
        assertEquals(NetworkConstants.getInstance().getShareHost() + "/privacy", Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        web.findViewById(R.id.left_layout).performClick();
        assertTrue(web.isFinishing());
    }
}
