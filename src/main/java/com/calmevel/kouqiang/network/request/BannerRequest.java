/*
 * Builds a GET request for banners, appending the placement argument as the last path segment of
 * the URL.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BannerRequest extends BaseRequest {

    public BannerRequest(String placement) {
        super(NetworkConstants.getInstance().getHost() + "/v1/banners/" + placement, KoalaRequestType.GET);
    }
}
