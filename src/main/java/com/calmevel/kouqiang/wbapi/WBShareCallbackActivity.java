/*
 * Receives the Weibo client's reply after a share and turns it into a toast. A fresh launch and a
 * reused instance both pass their intent to the app-wide share API with this activity as the
 * handler, then finish at once.
 */
package com.calmevel.kouqiang.wbapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class WBShareCallbackActivity extends BaseActivity implements IWeiboHandler.Response {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getApp().getWeiboShareAPI().handleWeiboResponse(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据

        MainApplication.getApp().getWeiboShareAPI().handleWeiboResponse(intent, this);
        finish();

    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        if (baseResponse != null) {
            // 0 shows success, 1 shows cancel and 2 shows failure; any other code, or a null
            // response, shows nothing.
            switch (baseResponse.errCode) {
                case 0:
                    ToastUtil.show(R.string.share_success);
                    break;
                case 1:
                    ToastUtil.show(R.string.share_cancel);
                    break;
                case 2:
                    ToastUtil.show(R.string.share_fail);
                    break;
            }
        }
    }
}
