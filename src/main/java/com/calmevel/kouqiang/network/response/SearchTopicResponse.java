/*
 * Search results as SearchTopic entries with a Meta; both fields start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.SearchTopic;

import java.util.List;

public class SearchTopicResponse extends BaseResponse{
    public List<SearchTopic> topics;
    public Meta meta;
}
