/*
 * Binds one Board to a list row with icon, name, topic count, today's unread badge and a
 * description with a fallback string. A tap either goes to the listener given at construction or,
 * when none was given, opens the board's content screen with the Board attached. The board id is
 * stored as a tag on the row so a shared listener can tell which board was tapped.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class BoardViewType implements MoreViewType<Board, BoardViewType.BoardViewHolder> {

    /**
     * Optional; when null, each row opens BoardContentActivity itself.
     */
    private View.OnClickListener moveClick;

    public BoardViewType(View.OnClickListener moveClick) {
        this.moveClick = moveClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_board;
    }

    @Override
    public BoardViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new BoardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BoardViewHolder holder, Board model) {
        holder.bindData(model);
    }

    class BoardViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;
        private MyTextView boardName;
        private MyTextView todayCount;
        private MyTextView topicCount;
        private MyTextView boardDesc;
        private MyTextView replyCount;

        BoardViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.board_item_image);
            boardName = itemView.findViewById(R.id.board_item_name);
            todayCount = itemView.findViewById(R.id.board_item_topic_today_count);
            topicCount = itemView.findViewById(R.id.board_item_topic_count);
            boardDesc = itemView.findViewById(R.id.board_item_desc);
        }

        void bindData(final Board board) {
            image.setImageURI(board.image.url + StringUtils.buildImageResize(image));
            boardName.setText(board.name);
            topicCount.setText(String.valueOf(board.topics_count));
            // A shared moveClick listener reads this tag from the clicked view to find the board
            // id.
            itemView.setTag(R.id.icc_rv_click_id, board.id);
            // Zero hides the badge; for example today_unread = 3 shows "3".
            if (board.today_unread != 0) {
                todayCount.setVisibility(View.VISIBLE);
                todayCount.setText(String.valueOf(board.today_unread));
            } else {
                todayCount.setVisibility(View.GONE);
            }
            if (!StringUtils.isEmpty(board.description)) {
                boardDesc.setText(board.description);
            } else {
                boardDesc.setText(R.string.board_desc_null);
            }
            // The listener is set again on every bind so a recycled row always acts on its current
            // board.
            if (moveClick != null) {
                itemView.setOnClickListener(moveClick);
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), BoardContentActivity.class);
                        // Passing the whole Board through putExtra means Board is Parcelable or
                        // Serializable.
                        intent.putExtra("intent_board", board);
                        itemView.getContext().startActivity(intent);
                    }
                });
            }
        }
    }
}
