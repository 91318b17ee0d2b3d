/*
 * Builds a POST registration request whose endpoint depends on the sign-up channel and on
 * MainApplication.isHub, then adds device and app-version parameters through addParams. In hub
 * mode all three channels share one hub register path on the hub host. Otherwise mobile, WeChat
 * and Weibo each use their own register path on the regular host.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;
import com.calmevel.kouqiang.utils.SystemUtils;

import java.io.Serializable;

/**
 * 注册
 */
public class RegistrationsRequest extends BaseRequest implements Serializable {

    /**
     * Copy of the constructor's channel argument, stored without a check; the switch below handles
     * only MOBILE, WECHAT and WEIBO.
     */
    public int type;

    // 手机注册
    public static final int MOBILE = 0;
    // 微信注册
    public static final int WECHAT = 1;
    // 微博注册
    public static final int WEIBO = 2;

    public RegistrationsRequest(int type) {
        this.method = KoalaRequestType.POST;  // 网络请求方式
        this.type = type;
        switch (type) {
            case MOBILE:
                //  手机注册
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/register";
                }
                break;
            case WECHAT:
                //  微信注册
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/register/wechat";
                }
                break;
            case WEIBO:
                //  微博注册
                if (MainApplication.isHub) {
                    this.url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/register";
                } else {
                    this.url = NetworkConstants.getInstance().getHost() + "/v1/register/weibo";
                }
                break;
            // Any other type leaves url unassigned by this constructor, while method and the
            // device parameters are still set.
            default:
                break;
        }
        // The four device parameters are added after the url is chosen, for every type including
        // unknown ones.
        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
