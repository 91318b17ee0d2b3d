/*
 * Response carrying BoardTopic entries; unlike some sibling responses, the list has no empty
 * default.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.BoardTopic;

import java.util.List;

public class BoardsRecommendTopicResponse extends BaseResponse{
    public List<BoardTopic> boards;
}
