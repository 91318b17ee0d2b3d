/*
 * Builds a GET request listing admin join requests; the approve and delete variants append a
 * request id.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class JoinSpaceRequest extends BaseRequest {
    public JoinSpaceRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/admin/requests", KoalaRequestType.GET);
    }
}
