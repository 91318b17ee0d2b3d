/*
 * Builds a GET request to /v1/messages, which unlike the history request is not scoped to one
 * conversation.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class OfflineMessageRequest extends BaseRequest {

    public OfflineMessageRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/messages", KoalaRequestType.GET);
    }
}
