/*
 * Builds a DELETE request for a single notification, with the id argument appended as the last
 * path segment.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class DeleteNotificationRequest extends BaseRequest{

    public DeleteNotificationRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/notifications/" + id, KoalaRequestType.DELETE);
    }
}
