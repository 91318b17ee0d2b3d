/*
 * Builds a GET request to the user search endpoint on the regular host, with no search parameters
 * added here.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class SearchUserRequest extends BaseRequest {

    public SearchUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/search/users", KoalaRequestType.GET);
    }
}
