/*
 * Reaction counts plus my_reactions, a string list that starts empty rather than null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Reactions;

import java.util.ArrayList;
import java.util.List;

public class ReactionTopicIdResponse extends BaseResponse {

    public Reactions reactions_count;
    public List<String> my_reactions = new ArrayList<>();
}
