/*
 * Builds a GET request for the messages of one conversation, inserting conversationId between
 * /conversations/ and /messages in the path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class HistoryMessageRequest extends BaseRequest {

    public HistoryMessageRequest(String conversationId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + conversationId + "/messages", KoalaRequestType.GET);
    }
}
