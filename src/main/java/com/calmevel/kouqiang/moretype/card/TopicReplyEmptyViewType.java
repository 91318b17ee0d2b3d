/*
 * Shows a fixed placeholder row, inflated from item_view_reply_empty, for a topic with no replies;
 * it binds no data.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.ReplyEmpty;

public class TopicReplyEmptyViewType implements MoreViewType<ReplyEmpty, TopicReplyEmptyViewType.TopicReplyEmptyViewHolder> {
    @Override
    public int getViewType() {
        return R.layout.item_view_reply_empty;
    }

    @Override
    public TopicReplyEmptyViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new TopicReplyEmptyViewHolder(layout);
    }

    /**
     * Nothing to bind: the layout is static and no field of ReplyEmpty is read.
     */
    @Override
    public void onBindViewHolder(TopicReplyEmptyViewHolder holder, ReplyEmpty replyEmpty) {

    }

    class TopicReplyEmptyViewHolder extends RecyclerView.ViewHolder{

        public TopicReplyEmptyViewHolder(View itemView) {

            super(itemView);
        }
    }
}
