/*
 * Builds a POST request to /v1/notification_reads; which notifications are marked is not part of
 * the URL.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class NotificationReadRequest extends BaseRequest {

    public NotificationReadRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/notification_reads", KoalaRequestType.POST);
    }
}
