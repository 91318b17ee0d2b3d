/*
 * SpecialTopic entries read from special_topics, plus a Meta; both fields start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.SpecialTopic;

import java.util.List;

public class SpecialTopicsResponse extends BaseResponse {
    public List<SpecialTopic> special_topics;
    public Meta meta;
}
