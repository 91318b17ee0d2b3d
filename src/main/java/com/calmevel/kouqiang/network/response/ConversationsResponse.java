/*
 * Conversation list with a Meta; the list starts empty instead of null, while meta starts null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.Meta;

import java.util.ArrayList;
import java.util.List;

public class ConversationsResponse extends BaseResponse {
    public List<Conversation> conversations = new ArrayList<>();
    public Meta meta;
}
