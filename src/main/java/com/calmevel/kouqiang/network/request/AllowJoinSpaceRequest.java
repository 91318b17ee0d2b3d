/*
 * Builds a PATCH request approving one pending admin join request; the id sits between /requests/
 * and /approve in the path.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class AllowJoinSpaceRequest extends BaseRequest {

    public AllowJoinSpaceRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/admin/requests/" + id + "/approve", KoalaRequestType.PATCH);
    }


}
