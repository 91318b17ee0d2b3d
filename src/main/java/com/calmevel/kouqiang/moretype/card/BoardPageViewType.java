/*
 * Binds one Board to a page header card: icon, name, topic and reply counts, a description with a
 * fallback string, and a row of moderator avatars. When the board has moderators, the avatar row
 * is rebuilt on each bind and tapping it opens the moderator list with the whole list passed
 * along. With no moderators the whole moderator area is hidden.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.board.BoardModeratorActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;

public class BoardPageViewType implements MoreViewType<Board, BoardPageViewType.BoardPageViewHolder> {
    @Override
    public int getViewType() {
        return R.layout.item_view_board_page;
    }

    @Override
    public BoardPageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new BoardPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BoardPageViewHolder holder, Board model) {
        holder.bindData(model);
    }

    class BoardPageViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView boardIcon;
        private MyTextView boardName;
        private MyTextView boardDesc;
        private MyTextView boardTopicCount;
        private MyTextView boardReplyCount;
        private LinearLayout boardMasterLayout;
        private RelativeLayout webMasterLayout;


        BoardPageViewHolder(View itemView) {
            super(itemView);
            boardIcon = itemView.findViewById(R.id.board_item_image);
            boardName = itemView.findViewById(R.id.board_item_name);
            boardDesc = itemView.findViewById(R.id.board_item_desc);
            boardTopicCount = itemView.findViewById(R.id.board_item_topic_count);
            boardReplyCount = itemView.findViewById(R.id.board_item_reply_count);
            boardMasterLayout = itemView.findViewById(R.id.board_web_master_list);
            webMasterLayout = itemView.findViewById(R.id.web_master_layout);
        }

        void bindData(final Board board) {
            // The resize suffix is built from the target view and appended to the image URL;
            // board.image must be non-null.
            boardIcon.setImageURI(board.image.url + StringUtils.buildImageResize(boardIcon));
            boardName.setText(board.name);
            boardTopicCount.setText(String.valueOf(board.topics_count));
            boardReplyCount.setText(String.valueOf(board.replies_count));
            // Both branches set text so a recycled holder never keeps the previous board's
            // description.
            if (!StringUtils.isEmpty(board.description)) {
                boardDesc.setText(board.description);
            } else {
                boardDesc.setText(R.string.board_desc_null);
            }
            // A null list and an empty list are treated alike and both hide the moderator area.
            if (board.moderators != null && !board.moderators.isEmpty()) {
                webMasterLayout.setVisibility(View.VISIBLE);
                // Clears avatars from an earlier bind; without this a recycled holder would keep
                // adding avatars on every rebind.
                boardMasterLayout.removeAllViews();
                for (User user : board.moderators) {
                    // Inflating with attachToRoot false applies the parent's layout params, and
                    // addView below attaches each avatar once.
                    LinearLayout root = (LinearLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.widget_view_board_master, boardMasterLayout, false);
                    SimpleDraweeView avatar = root.findViewById(R.id.board_user);
                    avatar.setImageURI(user.avatar.url + StringUtils.buildImageResize(avatar));
                    boardMasterLayout.addView(root);
                }
                // Replaced on each bind so the listener captures the current board's moderators.
                webMasterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), BoardModeratorActivity.class);
                        // The cast requires the runtime list to be Serializable, otherwise the tap
                        // throws ClassCastException.
                        intent.putExtra("intent_board_moderator", (Serializable) board.moderators);
                        itemView.getContext().startActivity(intent);
                    }
                });
            } else {
                webMasterLayout.setVisibility(View.GONE);
            }

        }
    }
}
