/*
 * Builds and fills one list row for a reply, showing the reply beside the single Topic given at
 * construction. The view type returns a layout id, inflates that layout into a holder, and hands
 * each Replies item to the holder's bindData. Every reply bound through one instance shows the
 * same topic title and thumbnail and shares one click listener, which finds the topic in the
 * layout's tag. Holders are recycled, so bindData sets the visibility of each optional view on
 * every bind rather than relying on earlier state.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.media.ImageStyle;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class InformReplyViewType implements MoreViewType<Replies,InformReplyViewType.InformReplyViewHolder> {
    private View.OnClickListener topicClick;
    /**
     * Shared by every row this instance binds; it is not taken from the reply.
     */
    private Topic topic;

    public InformReplyViewType(Topic topic, View.OnClickListener topicClick) {
        this.topic = topic;
        this.topicClick = topicClick;
    }

    @Override
    public int getViewType() {
        // The layout resource id also serves as the view type key, and onCreateViewHolder inflates
        // the same id.
        return R.layout.item_view_parent_reply;
    }

    @Override
    public InformReplyViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Passing false leaves attaching the view to the RecyclerView.
        View layout = inflater.inflate(getViewType(), parent, false);
        return new InformReplyViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(InformReplyViewHolder holder, Replies replies) {
        holder.bindData(replies);
    }

    class InformReplyViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private MyTextView content;
        private MyTextView author;
        private MyTextView topicTitle;
        private SimpleDraweeView image;
        private SimpleDraweeView avatar;
        private SimpleDraweeView thumb;
        private RelativeLayout topicLayout;
        private MyTextView time;
        private MyTextView thumbTitle;
        private ImageView status;

        InformReplyViewHolder(View itemView) {
            super(itemView);
            // Kept for the resource lookups that pick the badge drawable in bindData.
            context = itemView.getContext();
            content = itemView.findViewById(R.id.inform_comment_content);
            author = itemView.findViewById(R.id.inform_comment_author);
            topicTitle = itemView.findViewById(R.id.inform_item_content_name);
            thumbTitle = itemView.findViewById(R.id.inform_item_topic_thumb_name);
            image = itemView.findViewById(R.id.inform_comment_image);
            avatar = itemView.findViewById(R.id.inform_comment_avatar);
            thumb = itemView.findViewById(R.id.inform_item_thumb_image);
            time = itemView.findViewById(R.id.inform_comment_publish_time);
            topicLayout = itemView.findViewById(R.id.inform_item_inform_content_layout);
            status = itemView.findViewById(R.id.user_status);
        }

        void bindData(final Replies replies) {
            // A deleted reply shows a fixed string through textFormatNoti in place of its body.
            if (replies.deleted) {
                content.setText(StringUtils.textFormatNoti(itemView.getContext().getString(R.string.inform_delete)));
            } else {
                content.setText(StringUtils.textFormat(replies.body));
            }

            // Hide the text when the reply has no body
            if (StringUtils.isEmpty(replies.body)) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
            }

            if (replies.attachment != null) {
                image.setVisibility(View.VISIBLE);
                // The view is sized from the attachment's meta width and height before its URL is
                // set, so the resize suffix below is built from the new size.
                setImgSize(replies.attachment.meta);
                image.setImageURI(replies.attachment.url + StringUtils.buildImageResize(image));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The zoom gets the same resized URL plus the width and height from the
                        // attachment's meta.
                        AvatarClickUtils.clickToZoom(image, replies.attachment.url + StringUtils.buildImageResize(image),
                                Integer.valueOf(replies.attachment.meta.w), Integer.valueOf(replies.attachment.meta.h));
                    }
                });
            } else {
                image.setVisibility(View.GONE);
            }
            // Badge 1 shows the moderator icon, while 2 and 3 both show the admin icon. Any other
            // value, such as 0, hides the icon.
            switch (replies.user.badges) {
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
            avatar.setImageURI(replies.user.avatar.url + StringUtils.buildImageResize(avatar));
            // Opens the profile of the reply's author, not the topic.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(itemView.getContext(),replies.user);
                }
            });
            author.setText(replies.user.username);
            topicTitle.setText(topic.title);
            // The timestamp is parsed as a double and passed through SystemUtils.getTime before
            // compTime formats it.
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(replies.ts).doubleValue())));
            // With no topic image, the first character of the title stands in for it, so "Braces"
            // shows "B". subSequence(0, 1) needs a title of at least one character.
            if (StringUtils.isEmpty(topic.attachment_url)) {
                thumb.setVisibility(View.GONE);
                thumbTitle.setVisibility(View.VISIBLE);
                thumbTitle.setText(topic.title.subSequence(0, 1));
            } else {
                thumbTitle.setVisibility(View.GONE);
                thumb.setImageURI(topic.attachment_url + StringUtils.buildImageResize(thumb));
                thumb.setVisibility(View.VISIBLE);
            }
            // The shared topicClick listener reads this tag to learn which topic was tapped.
            topicLayout.setTag(R.id.icc_tag_topic, topic);
            topicLayout.setOnClickListener(topicClick);
        }

        void setImgSize(MetaData metaData) {
            ImageStyle.Size size = ImageStyle.getReplyImageSize(Double.valueOf(metaData.w), Double.valueOf(metaData.h));
            // The cast needs the image's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
            lp.width = size.width;
            lp.height = size.height;
            image.setLayoutParams(lp);
        }
    }
}
