/*
 * Builds a GET request for the notification list at /v1/notifications on the main host, without
 * parameters.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class NotificationRequest extends BaseRequest {

    public NotificationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/notifications", KoalaRequestType.GET);
    }
}
