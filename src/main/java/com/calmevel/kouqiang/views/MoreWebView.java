/*
 * WebView that renders a topic body inside an HTML template from assets and routes clicks out to
 * app screens. setData applies settings, registers a JavascriptHandler as window.handler and loads
 * the filled template. When the page finishes, injected script sends image clicks to clickImg, and
 * the optional size listener receives the view's height and width, polled every 100ms until both
 * are nonzero. Link clicks open a topic screen, are dropped, or open in WebViewActivity, and a
 * WebViewLoadEvent is posted the first time progress reaches 100.
 */
package com.calmevel.kouqiang.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicLoadImageActivity;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.ui.function.web.WebViewLoadEvent;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

/**
 * 加载详情
 */

public class MoreWebView extends WebView {
    /**
     * Read once in init; setData substitutes the body into its placeholder.
     */
    private String template;
    /**
     * Set only by setData; the external-link branch of shouldOverrideUrlLoading starts activities
     * from it.
     */
    private Context context;
    private OnLayoutListener listener;

    public MoreWebView(Context context) {
        this(context, null);
    }

    public MoreWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("JavascriptInterface")

    public MoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWebViewClient(client);
        setWebChromeClient(webChromeClient);
        template = StringUtils.getFromAssets(context, "template.html");
    }

    public void setSizeListener(OnLayoutListener l) {
        this.listener = l;
    }


    /**
     * Cancels a pending layoutRunnable so the size polling stops.
     */
    @Override
    public void onViewRemoved(View child) {
        handler.removeCallbacks(layoutRunnable);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setData(String body, Context c) {
        this.context = c;
        // Pay attention there is this line of code in addJavascriptInterface,
        // for JavascriptBridge bridge. If not set, bridge will be failed.
        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        if (SDCardUtil.getWebCache() != null)
            webSettings.setAppCachePath(SDCardUtil.getWebCache().getAbsolutePath());
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        addJavascriptInterface(new JavascriptHandler(), "handler");

        // Every #MoreSpaceTopicBody# marker in the template is swapped for body; a null body makes
        // String.replace throw a NullPointerException.
        body = template.replace("#MoreSpaceTopicBody#", body);
        loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
    }

    @SuppressLint("JavascriptInterface")
    public void openImage(String img) {

        Toast.makeText(MainApplication.getApp(), img, Toast.LENGTH_SHORT).show();
    }

    //注入js函数监听
    private class JavascriptHandler {
        @JavascriptInterface
        public void clickImg(String src, String width, String height) {
            Log.d("topic_img", "url:" + src + ",width:" + width + ",height:" + height);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(MainApplication.getApp(), TopicLoadImageActivity.class);
            intent.putExtra("intent_img_click", src);
            intent.putExtra("intent_img_width", Integer.valueOf(width));
            intent.putExtra("intent_img_height", Integer.valueOf(height));
            MainApplication.getApp().startActivity(intent);
        }
    }


    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // js注入函数，监听图片点击事件
            view.loadUrl("javascript:(function(){" +
                    "var objs = document.getElementsByTagName(\"img\"); " +
                    "for(var i=0;i<objs.length;i++)  " +
                    "{"
                    + "    objs[i].onclick=function()  " +
                    "    {  " +
                    "        window.handler.clickImg(this.src,this.width,this.height);  " +
                    "    }  " +
                    "}" +
                    "})()");

            if (listener != null) {
                // Before layout both sizes are 0, so the size callback is deferred to
                // layoutRunnable.
                if (view.getHeight() != 0 && view.getWidth() != 0) {
                    listener.onLayoutListener(view, view.getHeight(), view.getWidth());
                } else {
                    // Here handler is the outer main-thread Handler field, not the SslErrorHandler
                    // parameter of onReceivedSslError.
                    handler.postDelayed(layoutRunnable, 100);
                }

            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.webview_warning);
            builder.setNegativeButton(R.string.webview_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            if (canGoBack()) {
                                goBack();
                            }
                        }
                    });
            builder.setPositiveButton(R.string.webview_go,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The page stays open without what the bad certificate served.
                            handler.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // The default implementation forwards to the String overload below, so request-based
        // callbacks get the same routing.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With share host H, a url H/post/123 opens TopicDetailActivity with topic id "123".
            if (url.startsWith(NetworkConstants.getInstance().getShareHost() + "/post/")) {
                String id = url.replace(NetworkConstants.getInstance().getShareHost() + "/post/", "");
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), TopicDetailActivity.class);
                intent.putExtra("intent_topic_id", id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);
            } else if (url.startsWith("http://[") || url.startsWith("taobao://")) {
                // do nothing
            } else {
                Intent intent = new Intent();
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", context.getString(R.string.app_name));
                intent.putExtra("intent_web_url", url);
                context.startActivity(intent);
            }
            // Returning true for every URL keeps the WebView from navigating itself, so all
            // navigation goes through the branches above.
            return true;
        }
    };
    /**
     * Per instance and never reset, so at most one WebViewLoadEvent is posted per MoreWebView,
     * even if setData loads new content.
     */
    private boolean isPosted = false;

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress can report 100 more than once for a page; the flag limits this to one post.
            if (newProgress == 100) {
                if (!isPosted) {
                    // 页面加载，最后一步
                    isPosted = true;
                    EventBus.getDefault().post(new WebViewLoadEvent());
                }
            }
        }
    };


    /**
     * Only scheduled from onPageFinished after listener was found non-null; it reposts itself
     * every 100ms until the view has a nonzero size.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            WebView view = MoreWebView.this;
            if (view.getHeight() != 0 && view.getWidth() != 0) {
                listener.onLayoutListener(view, view.getHeight(), view.getWidth());
            } else {
                handler.postDelayed(layoutRunnable, 100);
            }
        }
    };
    /**
     * Main-looper handler used by the size polling; onViewRemoved clears its pending runnable.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface OnLayoutListener {
        /**
         * Arguments come height first, then width.
         */
        void onLayoutListener(WebView v, int height, int width);
    }

}
