/*
 * Builds a GET request to the user typeahead search endpoint on the main host; the constructor
 * adds no query parameters.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class AtUserRequest extends BaseRequest {

    public AtUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/search/users/typeahead", KoalaRequestType.GET);
    }
}
