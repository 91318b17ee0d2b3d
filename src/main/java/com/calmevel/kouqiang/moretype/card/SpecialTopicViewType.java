/*
 * Shows a SpecialTopic as an image and a name, and opens BoardContentActivity for that topic when
 * the row is tapped. The click listener is created inside bindData, so it captures the topic bound
 * at that moment.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.SpecialTopic;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SpecialTopicViewType implements MoreViewType<SpecialTopic, SpecialTopicViewType.SpecialTopicViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_special_topic;
    }

    @Override
    public SpecialTopicViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new SpecialTopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpecialTopicViewHolder holder, SpecialTopic model) {
        holder.bindData(model);
    }

    class SpecialTopicViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;
        private MyTextView name;

        SpecialTopicViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.special_topic_image);
            name = itemView.findViewById(R.id.special_topic_name);
        }

        void bindData(final SpecialTopic topic) {
            // The image is requested only when the topic has a non-empty URL, and that URL gets
            // the resize suffix built from this view.
            if (!(StringUtils.isEmpty(topic.image.url))) {
                image.setImageURI(topic.image.url + StringUtils.buildImageResize(image));
            }
            name.setText(topic.name);

            // A new listener is set on every bind and replaces the one from the item this holder
            // showed before, so taps always act on the current topic.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), BoardContentActivity.class);
                    // These are the same two extra keys TopicBoardTitleViewType uses for the same
                    // activity: the topic name goes in as the toolbar title and the topic id as
                    // the board id.
                    intent.putExtra("intent_toolbar_titile", topic.name);
                    intent.putExtra("intent_board_id", topic.id);
                    itemView.getContext().startActivity(intent);
                }
            });

        }
    }
}
