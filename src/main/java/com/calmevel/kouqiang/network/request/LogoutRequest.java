/*
 * Builds a DELETE request to /v1/logout; the public type field stays at 0 unless a caller sets it.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class LogoutRequest extends BaseRequest {
    public int type;
    public LogoutRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/logout", KoalaRequestType.DELETE);
    }
}
