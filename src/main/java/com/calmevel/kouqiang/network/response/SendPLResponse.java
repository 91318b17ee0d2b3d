/*
 * A message's fields, and cloneMessage, which copies them into a new ConversationMessage.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.User;

public class SendPLResponse extends BaseResponse {
    public String id;//话语 id
    public String unique_id;
    public String channel;
    public String text;//消息文本内容
    public String media_type;//私信类型
    public MessageAttachment attachment;//多媒体附件
    public User sender;
    public String ts;//消息发送时间

    public ConversationMessage cloneMessage() {
        // Copies all eight declared fields; sender and attachment are shared references, so the
        // clone and this response point at the same objects.
        ConversationMessage mMessage = new ConversationMessage();
        mMessage.id = id;
        mMessage.text = text;
        mMessage.sender = sender;
        mMessage.unique_id = unique_id;
        mMessage.channel = channel;
        mMessage.media_type = media_type;
        mMessage.attachment = attachment;
        mMessage.ts = ts;
        return mMessage;
    }
}
