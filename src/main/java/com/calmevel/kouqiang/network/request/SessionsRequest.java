/*
 * Builds a POST login request whose endpoint depends on the login channel and on
 * MainApplication.isHub, then adds device id, name, system and app version through addParams. In
 * hub mode all three channels post to one hub login path on the hub host. Otherwise mobile, WeChat
 * and Weibo use separate login paths on the regular host. It follows the same steps as
 * RegistrationsRequest, with login paths in place of register paths.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;
import com.calmevel.kouqiang.utils.SystemUtils;

/**
 * 登录
 */
public class SessionsRequest extends BaseRequest {

    /**
     * Holds the constructor's channel argument unchecked; the switch below handles only MOBILE,
     * WECHAT and WEIBO.
     */
    public int type;

    // 手机登录
    public static final int MOBILE = 0;
    // 微信登录
    public static final int WECHAT = 1;
    // 微博登录
    public static final int WEIBO = 2;

    public SessionsRequest(int type) {
        this.method = KoalaRequestType.POST;  // 网络请求方式
        this.type = type;
        switch (type) {
            case MOBILE:
                //  手机登录
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/login";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/login";
                }
                break;
            case WECHAT:
                //  微信登录
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/login";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/login/wechat";
                }
                break;
            case WEIBO:
                //  微博登录
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/login";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/login/weibo";
                }
                break;
            // An unknown type falls through without assigning url, yet the device parameters below
            // are still added.
            default:
                break;
        }
        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
