/*
 * Builds a POST request to the move_topics collection on the main host, with no identifiers in the
 * URL.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class MoveTopicRequest extends BaseRequest {

    public MoveTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/move_topics", KoalaRequestType.POST);
    }
}
