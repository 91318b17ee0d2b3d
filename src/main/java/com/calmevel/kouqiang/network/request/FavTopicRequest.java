/*
 * Builds a GET request for the current user's favorited topics at /v1/user/favorited_topics on the
 * main host.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class FavTopicRequest extends BaseRequest {


    public FavTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.GET);
    }
}
