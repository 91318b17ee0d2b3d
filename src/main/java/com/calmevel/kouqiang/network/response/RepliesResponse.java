/*
 * Reply list with a Meta; neither field has a default, so both start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.Replies;

import java.util.List;

public class RepliesResponse extends BaseResponse{

    public Meta meta;
    public List<Replies> replies;
}
