/*
 * Binds a SessionResponse profile to a header row with avatar, name, bio, level, and post and
 * reply tabs. A single listener from the constructor is set on the edit button and on both tabs.
 * The edit button is shown, labelled with the message string, only when the profile's id differs
 * from the stored user's id. Tapping the avatar zooms an image sized to the screen width.
 */
package com.calmevel.kouqiang.moretype.card;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyButton;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyProfileHeaderViewType implements MoreViewType<SessionResponse, MyProfileHeaderViewType.MyProfileViewHolder> {

    /**
     * This one listener is set on the edit button and on both tabs, so it has to tell them apart
     * by the clicked view.
     */
    private View.OnClickListener onClickListener;

    public MyProfileHeaderViewType(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_my_profile_header;
    }

    @Override
    public MyProfileViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MyProfileViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MyProfileViewHolder holder, SessionResponse sessionResponse) {
        holder.bindData(sessionResponse);
    }


    class MyProfileViewHolder extends RecyclerView.ViewHolder {
        private MyButton edit;
        private SimpleDraweeView avatar;
        private MyTextView name;
        private MyTextView tag;
        private MyTextView level;
        private MyTextView post;
        private MyTextView reply;

        MyProfileViewHolder(View itemView) {
            super(itemView);
            edit = itemView.findViewById(R.id.profile_edit_btn);
            // SRC mode replaces the background's pixels with black. The tint is applied once per
            // holder, not on every bind.
            edit.getBackground().setColorFilter(MainApplication.getApp().getResources().getColor(R.color.black), PorterDuff.Mode.SRC);
            avatar = itemView.findViewById(R.id.profile_avatar);
            name = itemView.findViewById(R.id.profile_name);
            tag = itemView.findViewById(R.id.profile_tag);
            level = itemView.findViewById(R.id.profile_level);
            post = itemView.findViewById(R.id.profile_post);
            reply = itemView.findViewById(R.id.profile_reply);
        }

        void bindData(SessionResponse response) {
            // Each tab is tagged with the other tab, so the listener gets both the clicked tab and
            // its sibling.
            post.setOnClickListener(MyProfileHeaderViewType.this.onClickListener);
            post.setTag(R.id.icc_tag_my_profile_directly, reply);
            reply.setOnClickListener(MyProfileHeaderViewType.this.onClickListener);
            reply.setTag(R.id.icc_tag_my_profile_directly, post);

            // The load URL is the avatar url with the resize suffix for this view appended. The
            // same URL is passed to the zoom below.
            avatar.setImageURI(response.avatar.url + StringUtils.buildImageResize(avatar));
            name.setText(response.username);
            level.setText(String.valueOf(response.level_string));
            // When the bio is empty, the no_bio string is shown instead.
            if (StringUtils.isEmpty(response.bio)) {
                tag.setText(R.string.no_bio);
            } else {
                tag.setText(response.bio);
            }

            edit.setOnClickListener(onClickListener);
            // Another user's profile shows the button as a message action. The stored user's own
            // profile hides it.
            if (!response.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                edit.setText(MainApplication.getApp().getString(R.string.message));
                edit.setVisibility(View.VISIBLE);
            } else {
                edit.setVisibility(View.GONE);
            }

            // The screen width is passed for both zoom dimensions.
            AvatarClickUtils.clickToZoom(avatar, response.avatar.url + StringUtils.buildImageResize(avatar), DisplayMetricsTools.getWidthPixels(), DisplayMetricsTools.getWidthPixels());
        }
    }

}
