/*
 * Renders one row of a settings-style user list: a title with per-item gravity and optional text
 * on the right. Each bind gives the item its current adapter position and stores it as a tag on
 * the row. The single click listener from the constructor is set on every row, so the clicked view
 * carries the item that was tapped.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.UserListItem;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;

public class UserListItemViewType implements MoreViewType<UserListItem, UserListItemViewType.UserListItemViewHolder> {
    /**
     * Shared by all rows; the row's item is attached to the clicked view under icc_tag_user_item.
     */
    private View.OnClickListener onClickListener;

    public UserListItemViewType(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_user_list;
    }

    @Override
    public UserListItemViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new UserListItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(UserListItemViewHolder holder, UserListItem userListItem) {
        holder.bindData(userListItem);
    }

    class UserListItemViewHolder extends RecyclerView.ViewHolder{
        Context context;
        LinearLayout titleLayout;
        MyTextView title;
        ImageView rightArrows;
        MyTextView rightInfo;

        UserListItemViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            title = itemView.findViewById(R.id.user_list_title);
            rightInfo = itemView.findViewById(R.id.user_list_right_info);
            rightArrows = itemView.findViewById(R.id.user_list_right_arrows);
            titleLayout = itemView.findViewById(R.id.user_list_title_layout);
        }


        void bindData (UserListItem item){
            // The adapter position is written into the item itself, so the item tagged on the row
            // carries its index as of this bind.
            item.position = getAdapterPosition();
            titleLayout.setGravity(item.gravity);
            title.setText(item.title);
            // Empty rightInfo hides the view. Otherwise the text shows in black when it equals the
            // bind string resource, and in gray for any other text.
            if (StringUtils.isEmpty(item.rightInfo)){
                rightInfo.setVisibility(View.GONE);
            }else{
                rightInfo.setText(item.rightInfo);
                rightInfo.setVisibility(View.VISIBLE);
                if (rightInfo.getText().equals(context.getString(R.string.bind))){
                    rightInfo.setTextColor(context.getResources().getColor(R.color.black));
                }else{
                    rightInfo.setTextColor(context.getResources().getColor(R.color.gray));
                }

            }
            // The tag and listener are set on each bind so a recycled row reports the item it
            // shows now.
            itemView.setTag(R.id.icc_tag_user_item,item);
            itemView.setOnClickListener(onClickListener);
        }
    }
}
