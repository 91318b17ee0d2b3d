/*
 * Shows a header row with the session user's name and avatar for the create-board screen. Taps go
 * to the listener given at construction, and the avatar view is stored as a tag on the row so that
 * listener can reach it from the clicked view.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class CreateBoardHeaderViewType implements MoreViewType<SessionResponse, CreateBoardHeaderViewType.CreateBoardHeaderViewHolder> {

    private View.OnClickListener iconClick;

    public CreateBoardHeaderViewType(View.OnClickListener iconClick) {
        this.iconClick = iconClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_create_board_header;
    }

    @Override
    public CreateBoardHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new CreateBoardHeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreateBoardHeaderViewHolder holder, SessionResponse model) {
        holder.bindData(model);
    }

    class CreateBoardHeaderViewHolder extends RecyclerView.ViewHolder {

        MyTextView title;
        SimpleDraweeView boardIcon;

        CreateBoardHeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.user_list_title);
            boardIcon = itemView.findViewById(R.id.board_avatar);
        }

        void bindData(SessionResponse userInfo) {
            title.setText(userInfo.username);
            // Unlike the other cards, the avatar URL is used without a resize suffix.
            boardIcon.setImageURI(userInfo.avatar.url);
            // A null iconClick leaves the row with no click handler.
            itemView.setOnClickListener(iconClick);
            // Lets the click listener get the avatar view from the clicked row without a holder
            // reference.
            itemView.setTag(R.id.icc_tag_avatar, boardIcon);
        }
    }
}
