/*
 * Turns an EmptyState item into a single list row for a MoreViewType-based list. The layout
 * resource id serves both as the view-type key and as the layout that onCreateViewHolder inflates.
 * The holder looks up its image and text views once, and each bind copies the item's text and icon
 * into them.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.EmptyState;
import com.calmevel.kouqiang.views.MyTextView;

public class EmptyStateViewType implements MoreViewType<EmptyState, EmptyStateViewType.EmptyStateViewHolder> {

    @Override
    public int getViewType() {
        // Returning the layout id keeps the view-type key and the inflated layout in step, because
        // onCreateViewHolder inflates whatever this method returns.
        return R.layout.item_view_empty_state;
    }

    @Override
    public EmptyStateViewType.EmptyStateViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View layout = inflater.inflate(getViewType(), viewGroup, false);
        return new EmptyStateViewType.EmptyStateViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(EmptyStateViewType.EmptyStateViewHolder holder, EmptyState emptyState) {
        holder.bindData(emptyState);
    }

    class EmptyStateViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private MyTextView text;

        EmptyStateViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.empty_image);
            text = itemView.findViewById(R.id.empty_text);
        }

        void bindData(EmptyState emptyState) {
            text.setText(emptyState.emptyText);
            // emptyIcon is used as a drawable resource id and applied as the image view's
            // background, not as its image source.
            icon.setBackgroundDrawable(itemView.getResources().getDrawable(emptyState.emptyIcon));
        }
    }
}
