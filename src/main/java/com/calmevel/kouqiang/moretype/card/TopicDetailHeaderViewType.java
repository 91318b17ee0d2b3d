/*
 * Renders the header of a topic detail list: the author's avatar, name, bio and role badge, the
 * board name and a relative post time. The view type only inflates the layout and delegates to the
 * holder. On every bind the holder sets each view from the response, hiding the avatar, bio and
 * badge when there is nothing to show. Tapping the avatar opens the author's profile.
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
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicDetailHeaderViewType implements MoreViewType<TopicDetailResponse, TopicDetailHeaderViewType.TopicDetailHeaderViewHolder> {

    @Override
    public int getViewType() {
        return R.layout.item_view_topic_detail_header;
    }

    @Override
    public TopicDetailHeaderViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new TopicDetailHeaderViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(TopicDetailHeaderViewHolder holder, TopicDetailResponse topicDetailResponse) {
        holder.bindData(topicDetailResponse);
    }

    class TopicDetailHeaderViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private SimpleDraweeView avatar;
        private MyTextView author;
        private MyTextView board;
        private MyTextView time;
        private ImageView status;
        private MyTextView bio;

        TopicDetailHeaderViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatar = itemView.findViewById(R.id.topic_detail_header_avatar);
            author = itemView.findViewById(R.id.topic_detail_header_author);
            board = itemView.findViewById(R.id.topic_detail_header_board);
            time = itemView.findViewById(R.id.topic_detail_header_time);
            bio = itemView.findViewById(R.id.topic_detail_header_author_bio);
            status = itemView.findViewById(R.id.user_status);
        }

        void bindData(TopicDetailResponse response) {
            // Visibility is set in both branches because a recycled holder may still show an
            // earlier user's avatar.
            if (response.user.avatar != null) {
                avatar.setVisibility(View.VISIBLE);
                // The resize suffix is computed from the avatar view and appended to the raw image
                // url.
                avatar.setImageURI(response.user.avatar.url+ StringUtils.buildImageResize(avatar));
            } else {
                avatar.setVisibility(View.GONE);
            }
            author.setText(response.user.username);
            board.setText(response.board.name);
            // ts goes through SystemUtils.getTime to become a time, then compTime turns it into
            // display text.
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(response.ts))));
            if (StringUtils.isEmpty(response.user.bio)){
                bio.setVisibility(View.GONE);
            }else{
                bio.setVisibility(View.VISIBLE);
                bio.setText(response.user.bio);
            }
            // A badges value of 1 shows the moderator icon, 2 and 3 both show the admin icon, and
            // any other value hides the badge view.
            switch (response.user.badges){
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
            // The listener is replaced on each bind, so it opens the profile of the user currently
            // shown; the user object is passed under intent_user.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), MyProfileActivity.class);
                    intent.putExtra("intent_user", response.user);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
