/*
 * Shows a SpecialTopicsResponse as one row that holds a horizontally scrolling nested list. Each
 * holder sets up its own RecyclerView once, in its constructor, with a horizontal
 * LinearLayoutManager and a MoreAdapter that maps SpecialTopic items to SpecialTopicViewType.
 * Binding only swaps that adapter's data and refreshes it.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SpecialTopicsResponse;
import com.calmevel.kouqiang.network.response.model.SpecialTopic;

public class HorizontalScrollViewType implements MoreViewType<SpecialTopicsResponse, HorizontalScrollViewType.HorizontalScrollViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_horizontal_scroll;
    }

    @Override
    public HorizontalScrollViewType.HorizontalScrollViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View layout = inflater.inflate(getViewType(), viewGroup, false);
        return new HorizontalScrollViewType.HorizontalScrollViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(HorizontalScrollViewType.HorizontalScrollViewHolder holder, SpecialTopicsResponse specialTopics) {
        holder.bindData(specialTopics);
    }

    class HorizontalScrollViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private MoreAdapter adapter;
        HorizontalScrollViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.horizontal_scroll_list);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Each holder owns its adapter and its SpecialTopic registration, so a recycled row
            // keeps the same nested list and only its data changes.
            adapter = new MoreAdapter();
            adapter.register(SpecialTopic.class, new SpecialTopicViewType());
            recyclerView.setAdapter(adapter);
        }

        void bindData(SpecialTopicsResponse specialTopics) {
            adapter.setData(specialTopics.special_topics);
            // The whole nested list is refreshed on every bind, because a recycled row may be
            // showing another response's topics.
            adapter.notifyDataSetChanged();
        }
    }

}
