/*
 * Renders one user search result as an avatar and a name, and passes clicks to a listener the
 * caller supplies. The bound User is stored as a tag on the item view under icc_rv_click_id, which
 * lets the shared listener tell which user was tapped.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.AvatarResponse;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SearchUserViewType implements MoreViewType<User, SearchUserViewType.SearchUserViewHolder> {

    private View.OnClickListener listener;

    public SearchUserViewType(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_search_user;
    }

    @Override
    public SearchUserViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new SearchUserViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(SearchUserViewHolder holder, User user) {
        holder.bindData(user);
    }


    class SearchUserViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView icon;
        private MyTextView name;

        SearchUserViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.search_user_item_avatar);
            name = itemView.findViewById(R.id.search_user_item_name);
        }

        void bindData(User user) {
            // A non-empty avatar_url replaces user.avatar with a new AvatarResponse holding that
            // URL, which changes the bound User itself; otherwise user.avatar must already be set
            // for the next line.
            if(!StringUtils.isEmpty(user.avatar_url)){
                user.avatar = new AvatarResponse();
                user.avatar.url= user.avatar_url;
            }
            icon.setImageURI(user.avatar.url + StringUtils.buildImageResize(icon));
            name.setText(user.username);
            // The tag is set on every bind, so each click finds this row's current user, even
            // after recycling.
            itemView.setTag(R.id.icc_rv_click_id, user);
            itemView.setOnClickListener(listener);
        }
    }
}
