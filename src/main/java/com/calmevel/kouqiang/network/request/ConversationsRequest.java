/*
 * Builds a GET request for the conversation list at /v1/conversations on the main host, without
 * parameters.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class ConversationsRequest extends BaseRequest {

    public ConversationsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations", KoalaRequestType.GET);
    }
}
