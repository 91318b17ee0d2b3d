// Stand-in for the Weibo SDK's WeiboShareSDK and its IWeiboShareAPI (no registry serves the SDK).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Unlike the Weibo SDK, no Weibo client is involved: registerApp always succeeds, and
 * handleWeiboResponse reads only the error extra this stub's sendRequest sets.
 */
public class WeiboShareSDK {
    private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 1);
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                // Every share is answered as cancelled (1), through the app's
                // <package>.wbapi.WBShareCallbackActivity.
                String pkg = activity.getPackageName();
                activity.startActivity(new Intent().setClassName(pkg, pkg + ".wbapi.WBShareCallbackActivity")
                        .putExtra(EXTRA_ERRCODE, 1));
                return true;
            }
        };
    }
}
