/*
 * Builds a GET request for the list of special topics on the regular host, with no parameters set
 * in this constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 专题帖列表
 */
public class SpecialTopicsRequest extends BaseRequest {

    public SpecialTopicsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/special_topics", KoalaRequestType.GET);
    }
}
