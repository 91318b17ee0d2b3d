/*
 * Renders one topic search result and opens the topic's detail screen when tapped. bindData turns
 * the string counts and the timestamp into display text and formats the title and body through
 * StringUtils.getSearchText. It also sets a click that passes the board name and topic id to
 * TopicDetailActivity.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.SearchTopic;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;

public class SearchTopicViewType implements MoreViewType<SearchTopic, SearchTopicViewType.SearchTopicViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_search_topic;
    }

    @Override
    public SearchTopicViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new SearchTopicViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(SearchTopicViewHolder holder, SearchTopic searchTopic) {
        holder.bindData(searchTopic);
    }

    class SearchTopicViewHolder extends RecyclerView.ViewHolder {

        private MyTextView author;
        private MyTextView boardName;
        private MyTextView title;
        private MyTextView ts;
        private MyTextView desc;
        private MyTextView commentAmount;
        private MyTextView viewAmount;

        SearchTopicViewHolder(View itemView) {
            super(itemView);
            author = itemView.findViewById(R.id.topic_user_name);
            boardName = itemView.findViewById(R.id.topic_board);
            title = itemView.findViewById(R.id.topic_item_title);
            ts = itemView.findViewById(R.id.topic_time);
            desc = itemView.findViewById(R.id.topic_item_desc);
            commentAmount = itemView.findViewById(R.id.topic_comment);
            viewAmount = itemView.findViewById(R.id.topic_views);
        }

        void bindData(final SearchTopic searchTopic) {
            // replies_count and views_count come as strings and are parsed before collapsing; a
            // null or non-numeric value makes Integer.parseInt throw NumberFormatException.
            commentAmount.setText(StringUtils.collapseNum(Integer.parseInt(searchTopic.replies_count)));
            viewAmount.setText(StringUtils.collapseNum(Integer.parseInt(searchTopic.views_count)));
            title.setText(StringUtils.getSearchText(itemView.getContext(), searchTopic.title));
            // An empty body hides the description line; the VISIBLE in the other branch undoes
            // that on a recycled holder.
            if (StringUtils.isEmpty(searchTopic.body)) {
                desc.setVisibility(View.GONE);
            } else {
                desc.setVisibility(View.VISIBLE);
                desc.setText(StringUtils.getSearchText(itemView.getContext(), searchTopic.body));
            }
            // searchTopic.user must be non-null; an empty username leaves the author text as it
            // was.
            if (!StringUtils.isEmpty(searchTopic.user.username)) {
                author.setText(searchTopic.user.username);
            }
            boardName.setText(searchTopic.board.name);
            // ts is a numeric string that Double.valueOf converts and SystemUtils.getTime passes
            // on before compTime formats it; a non-numeric value makes Double.valueOf throw.
            ts.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(searchTopic.ts))));
            // Set on each bind, so the captured searchTopic is always the one this row now shows;
            // searchTopic.board must be non-null both here and above.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), TopicDetailActivity.class);
                    intent.putExtra("intent_toolbar_titile", searchTopic.board.name);
                    intent.putExtra("intent_topic_id", searchTopic.id);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
