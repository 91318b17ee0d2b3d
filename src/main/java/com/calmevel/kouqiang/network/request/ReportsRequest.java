/*
 * Builds a POST request to the reports endpoint on the regular host, with no report parameters
 * added in this constructor.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 举报请求
 */
public class ReportsRequest extends BaseRequest {

    public ReportsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/reports", KoalaRequestType.POST);
    }
}
