package com.calmevel.kouqiang.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Host part: the WebView engine's page load. Robolectric's WebView loads nothing and reports
 * nothing; on a device the engine reports each page load to the WebViewClient and the
 * WebChromeClient. This completes every load at once, on the main looper, as a page that loaded:
 * started, progress 100, finished. A javascript: URL runs in the page and is no page load.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:")) complete(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        complete(baseUrl == null ? "about:blank" : baseUrl);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        complete("data:" + mimeType + "," + data);
    }

    private void complete(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (client != null) client.onPageStarted(webView, url, null);
            if (chrome != null) chrome.onProgressChanged(webView, 100);
            if (client != null) client.onPageFinished(webView, url);
        });
    }
}
