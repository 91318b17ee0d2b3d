/*
 * Topic list with a Meta; both fields start null until filled.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.Topic;

import java.util.List;

public class TopicsResponse extends BaseResponse{

    public List<Topic> topics;
    public Meta meta;
}
