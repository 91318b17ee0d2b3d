/*
 * Renders the header of a user profile from a SessionResponse: a zoomable avatar, the level in
 * italics, the bio, a badge icon, and either an edit or a message control. Which control shows
 * depends on whether the profile's id matches the id in the stored user info. The click handler
 * for the profile button comes from whoever constructs the view type, and every holder it creates
 * shares it.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ProfileHeaderViewType implements MoreViewType<SessionResponse, ProfileHeaderViewType.ProfileHeaderViewHolder> {

    /**
     * Shared by all holders this view type creates, and attached to each one's profile button in
     * bindData.
     */
    private View.OnClickListener onClickListener;

    public ProfileHeaderViewType(View.OnClickListener l) {
        onClickListener = l;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_profile_header;
    }

    @Override
    public ProfileHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new ProfileHeaderViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ProfileHeaderViewHolder holder, SessionResponse sessionResponse) {
        holder.bindData(sessionResponse);
    }

    class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private SimpleDraweeView avatar;
        private ImageView status;
        private ImageView message;
        private MyTextView level;
        private MyTextView bio;
        private MyTextView edit;
        private RelativeLayout btn;


        ProfileHeaderViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatar = itemView.findViewById(R.id.space_info);
            status = itemView.findViewById(R.id.user_status);
            message = itemView.findViewById(R.id.user_message);
            level = itemView.findViewById(R.id.user_level);
            bio = itemView.findViewById(R.id.user_bio);
            edit = itemView.findViewById(R.id.user_edit);
            btn = itemView.findViewById(R.id.profile_btn);
        }

        void bindData(SessionResponse response) {
            // The same resized URL is loaded into the avatar and passed to clickToZoom, with the
            // screen width given as both dimensions; response.avatar must be non-null.
            avatar.setImageURI(response.avatar.url + StringUtils.buildImageResize(avatar));
            AvatarClickUtils.clickToZoom(avatar, response.avatar.url + StringUtils.buildImageResize(avatar), DisplayMetricsTools.getWidthPixels(), DisplayMetricsTools.getWidthPixels());
            // The level number is put into the localized level format string, and the text is then
            // drawn in italics.
            level.setText(String.format(context.getString(R.string.level), response.level));
            level.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            // An empty bio falls back to the no_bio string.
            if (StringUtils.isEmpty(response.bio)) {
                bio.setText(R.string.no_bio);
            } else {
                bio.setText(response.bio);
            }
            // response.id must be non-null. If it equals the stored user id, this is the viewer's
            // own profile, so the message button is hidden and edit shows; any other id does the
            // reverse.
            if (response.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                message.setVisibility(View.GONE);
                edit.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
            }
            // Badge 1 shows the moderator icon, 2 and 3 both show the admin icon, and any other
            // value hides the status view.
            switch (response.badges) {
                case 1:
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_moderator));
                    break;
                case 2:
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_admin));
                    break;
                case 3:
                    status.setVisibility(View.VISIBLE);
                    status.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_admin));
                    break;
                default:
                    status.setVisibility(View.GONE);
                    break;
            }
            // Assigned again on each bind, so the listener from the constructor stays on the
            // button after the holder is recycled.
            btn.setOnClickListener(onClickListener);
        }
    }
}
