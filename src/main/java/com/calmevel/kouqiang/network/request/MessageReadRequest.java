/*
 * Builds a POST request marking messages of one conversation as read, with conversationId placed
 * before the message_reads segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class MessageReadRequest extends BaseRequest {

    public MessageReadRequest(String conversationId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + conversationId + "/message_reads ", KoalaRequestType.POST);
    }
}
