/*
 * Renders the header card of the signed-in user, or a login prompt when the bound data has no id.
 * The holder looks up its views once and sets one click handler. At click time that handler checks
 * the stored user info, not the bound data, to choose between the login screen and the profile
 * screen. bindData fills the avatar, name and badge icon from a SessionResponse with a non-empty
 * id, and otherwise shows placeholder texts.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.ui.function.login.LoginMobileActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyUserHeaderViewType implements MoreViewType<SessionResponse, MyUserHeaderViewType.MyUserHeaderViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_my_user_header;
    }

    @Override
    public MyUserHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MyUserHeaderViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MyUserHeaderViewHolder holder, SessionResponse response) {
        holder.bindData(response);
    }

    class MyUserHeaderViewHolder extends RecyclerView.ViewHolder {

        Context context;
        SimpleDraweeView avatar;
        MyTextView userName;
        MyTextView info;
        ImageView medal;

        MyUserHeaderViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatar = itemView.findViewById(R.id.user_icon);
            userName = itemView.findViewById(R.id.user_name);
            info = itemView.findViewById(R.id.integration_space_user_info);
            medal = itemView.findViewById(R.id.user_medal);
            // Set once per holder in the constructor, so rebinding never adds another listener;
            // PreferencesStore is read on each tap, so the choice follows the latest stored user
            // even if the card was bound earlier.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
                        Intent intent = new Intent();
                        intent.setClass(context, LoginMobileActivity.class);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, MyProfileActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }

        void bindData(SessionResponse response) {
            // A non-empty id is taken as a logged-in user; response must be non-null, and
            // response.avatar must be non-null in this branch.
            if (!StringUtils.isEmpty(response.id)) {
                avatar.setImageURI(response.avatar.url + StringUtils.buildImageResize(avatar));
                userName.setText(response.username);
                // Clears any login_op text left from an earlier logged-out bind of this recycled
                // holder.
                info.setText("");
                // Badge 1 shows the moderator icon, 2 and 3 both show the admin icon, and any
                // other value hides the medal.
                switch (response.badges) {
                    case 1:
                        medal.setVisibility(View.VISIBLE);
                        medal.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_moderator));
                        break;
                    case 2:
                        medal.setVisibility(View.VISIBLE);
                        medal.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_admin));
                        break;
                    case 3:
                        medal.setVisibility(View.VISIBLE);
                        medal.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_admin));
                        break;
                    default:
                        medal.setVisibility(View.GONE);
                        break;
                }
            } else {
                avatar.setImageURI("");
                userName.setText(context.getString(R.string.please_login));
                info.setText(context.getString(R.string.login_op));
                // Hiding the medal here keeps a badge from an earlier bind off the login prompt.
                medal.setVisibility(View.GONE);
            }
        }
    }
}
