/*
 * Binds a saved TopicDraft to a list row with its title or a placeholder, a text preview and the
 * save time. Tapping reopens the draft in the publishing screen. When a long-press listener is
 * supplied, the row also carries the draft and its bind-time position as tags for that listener.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.persistence.TopicDraft;
import com.calmevel.kouqiang.persistence.TopicDraftContent;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;

import java.util.List;

public class DraftViewType implements MoreViewType<TopicDraft, DraftViewType.DraftViewHolder> {

    private View.OnLongClickListener onLongClickListener;

    public DraftViewType(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_draft;
    }

    @Override
    public DraftViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new DraftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, TopicDraft model) {
        holder.bindData(model);
    }

    class DraftViewHolder extends RecyclerView.ViewHolder {

        private MyTextView title;
        private MyTextView time;
        private MyTextView desc;

        DraftViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.topic_item_title);
            time = itemView.findViewById(R.id.topic_time);
            desc = itemView.findViewById(R.id.topic_item_desc);
        }

        void bindData(final TopicDraft draft) {
            // Covers both null and empty titles with the placeholder string.
            if (StringUtils.isEmpty(draft.title)) {
                title.setText(R.string.topic_no_title);
            } else {
                title.setText(draft.title);
            }

            List<TopicDraftContent> contents = draft.contents;
            // Only the first content block is used, and only if its type is "text"; a draft
            // starting with any other type shows no preview even if text follows.
            if (contents != null && !contents.isEmpty()) {
                TopicDraftContent content = contents.get(0);
                if (content.type.equals("text")) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(content.content);
                } else {
                    desc.setVisibility(View.GONE);
                }

            } else {
                desc.setVisibility(View.GONE);
            }
            // draft.date is stored as a numeric string; a non-numeric value throws
            // NumberFormatException.
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(draft.date))));
            // The tap listener is set on every bind, whether or not a long-press listener exists.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The draft goes along with a true status flag telling the publishing screen
                    // it has received a saved draft.
                    intent.putExtra("intent_draft", draft);
                    intent.putExtra("intent_draft_status", true);
                    intent.setClass(itemView.getContext(), PublishBoardContentActivity.class);
                    itemView.getContext().startActivity(intent);
                }
            });
            // The tags are set only with a long-press listener, since the listener is what reads
            // the draft.
            if (onLongClickListener != null) {
                itemView.setTag(R.id.icc_tag_draft, draft);
                // Records the position at bind time. It is not updated if items move without a
                // rebind, so the listener looks the draft's position up in its list instead.
                itemView.setTag(R.id.icc_tag_position, getAdapterPosition());
                itemView.setOnLongClickListener(onLongClickListener);
            }
        }
    }

}
