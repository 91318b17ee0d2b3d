/*
 * Builds a DELETE request for one admin join request, addressed by id; the approve counterpart
 * uses PATCH on /approve.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class DeleteJoinSpaceRequest extends BaseRequest{

    public DeleteJoinSpaceRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/admin/requests/" + id, KoalaRequestType.DELETE);
    }
}
