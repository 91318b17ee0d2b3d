/*
 * Shows a TopicBoardTitle as a single clickable title whose tap target is chosen by the title's
 * id. Every tap builds an intent carrying the title and id, then sends it to TopicsContentActivity
 * or BoardContentActivity, or does not start anything.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.TopicBoardTitle;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicsContentActivity;
import com.calmevel.kouqiang.views.MyTextView;

public class TopicBoardTitleViewType implements MoreViewType<TopicBoardTitle, TopicBoardTitleViewType.TopicBoardTitleViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_topic_board_title;
    }

    @Override
    public TopicBoardTitleViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new TopicBoardTitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicBoardTitleViewHolder holder, TopicBoardTitle model) {
        holder.bindData(model);
    }

    class TopicBoardTitleViewHolder extends RecyclerView.ViewHolder{

        MyTextView title;

        TopicBoardTitleViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.topic_board_item_title);
        }

        void bindData(final TopicBoardTitle boardTitle){
            title.setText(boardTitle.title);

            // The listener is set anew on each bind, so the captured boardTitle is the one this
            // recycled holder now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extras are filled before the switch, so both destinations receive the
                    // same toolbar title and board id.
                    Intent intent = new Intent();
                    intent.putExtra("intent_toolbar_titile", boardTitle.title);
                    intent.putExtra("intent_board_id", boardTitle.id);
                    // Routing by id: "0" opens TopicsContentActivity, "1" does nothing, and any
                    // other id, for example "42", opens BoardContentActivity with that id. The id
                    // must not be null, since a switch on a null String throws a
                    // NullPointerException.
                    switch (boardTitle.id){
                        case "0":
                            intent.setClass(itemView.getContext(), TopicsContentActivity.class);
                            itemView.getContext().startActivity(intent);
                            break;
                        case "1":
                            break;
                        default:
                            intent.setClass(itemView.getContext(), BoardContentActivity.class);
                            itemView.getContext().startActivity(intent);
                            break;
                    }
                }
            });
        }
    }
}
