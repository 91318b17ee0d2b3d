/*
 * Builds a POST request that sends a private message into the conversation named by channel, which
 * is placed in the path without encoding.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 发送私信
 */


public class SendPLRequest extends BaseRequest {

    public SendPLRequest(String channel) {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + channel + "/messages", KoalaRequestType.POST);
    }
}
