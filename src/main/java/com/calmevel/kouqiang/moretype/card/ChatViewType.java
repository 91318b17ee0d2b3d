/*
 * Binds one Conversation to a chat list row: partner avatar and name, the time of the top message,
 * a preview that depends on the message's media type, and an unread badge. The badge depends on
 * the signed-in user's id from PreferencesStore, so user info must already be stored before rows
 * bind. Tapping a row opens the private letter screen with the partner attached.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatViewType implements MoreViewType<Conversation, ChatViewType.ChatViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_chat;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, Conversation model) {
        holder.bindData(model);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatar;
        private MyTextView name;
        private MyTextView time;
        private MyTextView content;
        private MyTextView unReadCount;

        ChatViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.chat_item_avatar);
            name = itemView.findViewById(R.id.chat_item_name);
            time = itemView.findViewById(R.id.chat_item_time);
            content = itemView.findViewById(R.id.chat_item_content);
            unReadCount = itemView.findViewById(R.id.chat_item_unread_count);
        }

        void bindData(final Conversation conversation){
            avatar.setImageURI(conversation.partner.avatar.url + StringUtils.buildImageResize(avatar));
            name.setText(conversation.partner.username);
            // ts is a string of seconds, possibly fractional, turned into milliseconds, for
            // example "1500000000.5" becomes 1500000000500; a non-numeric string throws
            // NumberFormatException.
            time.setText(StringUtils.compTime((long) (Double.valueOf(conversation.top_message.ts) * 1000)));
            String userId = PreferencesStore.getInstance().getUserInfo().id;

            // The badge shows only when there are unread messages and the latest one was not sent
            // by the current user, so replying hides it even if unread_count is still nonzero.
            if (conversation.unread_count != 0 && !conversation.top_message.sender.id.equals(userId)){
                unReadCount.setVisibility(View.VISIBLE);
                // Above 99 the badge stays visible with no text, so for example 150 unread shows
                // an empty badge rather than a number.
                if (conversation.unread_count > 99){
                    unReadCount.setText(null);
                }else {
                    unReadCount.setText(String.valueOf(conversation.unread_count));
                }
            }else {
                unReadCount.setVisibility(View.GONE);
            }
            // The string switch is exact and case-sensitive; any unlisted media type gets the
            // unknown-message label, and a null type throws NullPointerException.
            switch (conversation.top_message.media_type){
                case "text":
                    content.setText(conversation.top_message.text);
                    break;
                case "image":
                    content.setText("[图片]");
                    break;
                case "video":
                    content.setText("[视频]");
                    break;
                case "audio":
                    content.setText("[语音]");
                    break;
                case "location":
                    content.setText("[位置]");
                    break;
                default:
                    content.setText("[未知消息]");
                    break;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), PrivateLetterActivity.class);
                    intent.putExtra("intent_user",conversation.partner);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
