/*
 * Messages as ConversationMessage entries with a Meta, the same shape as PrivateMessageResponse;
 * both fields start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.Meta;

import java.util.List;

public class OfflineMessageResponse extends BaseResponse{

    public List<ConversationMessage> messages;
    public Meta meta;
}
