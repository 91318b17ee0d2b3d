/*
 * Builds a POST request to the closed_topics collection; the topic to close is not part of the
 * URL.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class CloseTopicRequest extends BaseRequest {


    public CloseTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/closed_topics", KoalaRequestType.POST);
    }
}
