// Stand-in for the WeChat SDK's WXAPIFactory and its IWXAPI (no registry serves the SDK).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Builds an IWXAPI that never reaches the WeChat app, unlike the SDK: registerApp accepts any id,
 * and handleIntent answers only intents carrying the extras this sendReq writes.
 */
public class WXAPIFactory {
    private static final String EXTRA_AUTH = "_wxapi_sendauth_resp";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResp resp = intent.getBooleanExtra(EXTRA_AUTH, false)
                        ? new SendAuth.Resp() : new SendMessageToWX.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // No token or code: every login or share is answered as a user who cancels,
                // through the app's own <package>.wxapi.WXEntryActivity.
                String pkg = context.getPackageName();
                context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_AUTH, req instanceof SendAuth.Req)
                        .putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL)
                        .putExtra(EXTRA_TRANSACTION, req.transaction));
                return true;
            }
        };
    }
}
