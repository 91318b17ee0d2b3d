/*
 * Renders a reaction notification: the notifier's avatar and name, a relative time, and one of
 * five emoji views chosen by the reaction key. The holder caches the avatar and the two text
 * views, while the emoji views are looked up in itemView on every bind. Tapping the avatar opens
 * the notifier's profile.
 */
package com.calmevel.kouqiang.moretype.card;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Notification;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class InformReactedViewType implements MoreViewType<Notification, InformReactedViewType.InformReactedViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_inform_reacted;
    }

    @Override
    public InformReactedViewType.InformReactedViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View layout = inflater.inflate(getViewType(), viewGroup, false);
        return new InformReactedViewType.InformReactedViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(InformReactedViewType.InformReactedViewHolder holder, Notification notification) {
        holder.bindData(notification);
    }

    class InformReactedViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView icon;
        private MyTextView name;
        private MyTextView time;

        InformReactedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.inform_reacted_avatar);
            name = itemView.findViewById(R.id.inform_reacted_author);
            time = itemView.findViewById(R.id.inform_reacted_publish_time);
        }

        void bindData(final Notification notification) {
            // The avatar URL is suffixed with whatever StringUtils.buildImageResize derives from
            // the icon view.
            icon.setImageURI(notification.notifier.avatar.url + StringUtils.buildImageResize(icon));
            // A full-width colon is appended straight onto the username instead of being taken
            // from a string resource.
            name.setText(notification.notifier.username + "：");
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(notification.ts))));
            // Each case shows its own emoji view and hides the other four, so a recycled row with
            // a matching key shows exactly one emoji. For example, "joy" leaves only
            // inform_reacted_emoji_joy visible. A key that matches no case changes none of the
            // five views. Because this is a string switch, reaction must not be null.
            switch (notification.content.reaction) {
                case "thinking_face":
                    itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                case "scream":
                    itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                case "joy":
                    itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                case "thumbsdown":
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                case "thumbsup":
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    break;
            }
            // The listener is replaced on each bind and captures this bind's notification, so a
            // recycled row opens the current notifier's profile.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(itemView.getContext(), notification.notifier);
                }
            });
        }
    }
}
