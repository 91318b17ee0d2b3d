/*
 * Builds a POST login request, choosing the hub host and /v1/hub/login when MainApplication.isHub
 * is true, else the main host's /v1/login.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;
import com.calmevel.kouqiang.utils.SystemUtils;

public class MobileLoginRequest extends BaseRequest {

    public MobileLoginRequest() {
        if (MainApplication.isHub) {
            url = NetworkConstants.getInstance().getHubHost() + "/v1/hub/login";
        } else {
            url = NetworkConstants.getInstance().getHost() + "/v1/login";
        }
        method = KoalaRequestType.POST;
        // Pre-fills country_code 86 plus device id, name, system and app version from SystemUtils,
        // read once when the request is constructed.
        addParams("country_code", "86");
        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
