/*
 * Binds one reply to a row showing its topic title and body. Tapping the row opens
 * ReviewReplyActivity with that reply. A new click listener is created on each bind and captures
 * the bound Replies.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.kouqiang.utils.MyLinkMovementMethod;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;

public class MyProfileReplyViewType implements MoreViewType<Replies, MyProfileReplyViewType.MyProfileReplyViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_my_profile_reply;
    }

    @Override
    public MyProfileReplyViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MyProfileReplyViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MyProfileReplyViewHolder holder, Replies replies) {
        holder.bindData(replies);
    }

    class MyProfileReplyViewHolder extends RecyclerView.ViewHolder {

        private MyTextView title;
        private MyTextView content;

        MyProfileReplyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.profile_reply_title);
            content = itemView.findViewById(R.id.profile_reply_content);
        }

        void bindData(final Replies replies) {
            title.setText(replies.topic.title);
            content.setOnTouchListener(MyLinkMovementMethod.getInstance());
            if (replies.attachment != null) {
                // For an image attachment, the image_reply label is placed before the raw body and
                // textFormat is skipped. Any other attachment type, or none, runs the body through
                // StringUtils.textFormat.
                if (replies.attachment.type.equals("image")) {
                    content.setText(itemView.getContext().getString(R.string.image_reply) + replies.body);
                } else {
                    content.setText(StringUtils.textFormat(replies.body));
                }
            } else {
                content.setText(StringUtils.textFormat(replies.body));
            }

            // Each bind overwrites the model's user field with cloneUser() of the stored user
            // info. As a result, the Replies put into the intent carries that user.
            replies.user = PreferencesStore.getInstance().getUserInfo().cloneUser();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), ReviewReplyActivity.class);
                    // The extras hold the flag intent_from_noti set to true and the topic. The
                    // whole Replies object, not an id, goes under intent_replies_id.
                    intent.putExtra("intent_from_noti", true);
                    intent.putExtra("intent_topic", replies.topic);
                    intent.putExtra("intent_replies_id", replies);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
