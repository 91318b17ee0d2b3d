/*
 * List of JoinSpace requests with a Meta; both start null until filled.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.network.response.model.Meta;

import java.util.List;

public class JoinSpaceResponse extends BaseResponse{

    public List<JoinSpace> requests;
    public Meta meta;
}
