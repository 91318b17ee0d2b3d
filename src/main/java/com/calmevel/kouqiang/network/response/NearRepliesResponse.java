/*
 * A reply together with its topic and a list of further replies; all three fields start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.Topic;

import java.util.List;

public class NearRepliesResponse extends BaseResponse{

    public Replies reply;
    public Topic topic;
    public List<Replies> replies;
}
