/*
 * Shows the title and body of a TopicDetailResponse and renders the body in a MoreWebView.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MoreWebView;
import com.calmevel.kouqiang.views.MyTextView;

public class TopicDetailBodyViewType implements MoreViewType<TopicDetailResponse, TopicDetailBodyViewType.TopicDetailBodyViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_topic_detail_body;
    }

    @Override
    public TopicDetailBodyViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new TopicDetailBodyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicDetailBodyViewHolder holder, TopicDetailResponse model) {
        holder.bindData(model);
    }

    class TopicDetailBodyViewHolder extends RecyclerView.ViewHolder {

        private MyTextView title;
        private MoreWebView webView;
        /**
         * Holds the text last passed to the web view and is reassigned on every bind.
         */
        private String body;

        TopicDetailBodyViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.topic_detail_body_title);
            webView = itemView.findViewById(R.id.topic_detail_body_body);
        }

        void bindData(TopicDetailResponse response) {
            title.setText(response.title);
            // Only bodies that contain an @ go through StringUtils.AtParse; all others are passed
            // on unchanged. A null body would throw here, so the response must carry one.
            if (response.body.contains("@")) {
                body = StringUtils.AtParse(response.body);
            } else {
                body = response.body;
            }
            // The body is passed with the item view's context, so the web view works with the
            // context of the list it sits in.
            webView.setData(body, itemView.getContext());

        }
    }
}
