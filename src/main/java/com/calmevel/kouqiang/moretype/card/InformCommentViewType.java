/*
 * Renders one top-level reply in a comment list, together with a preview of at most two nested
 * replies and a button that leads to the rest. The holder caches its views once and rebuilds
 * everything in bindData, including the nested-reply rows, which are inflated fresh on each bind.
 * When a click listener is supplied, the row, its quick-reply area and the nested rows are tagged
 * with the reply and a click-type code, so one shared listener can tell which part was tapped.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.MyLinkMovementMethod;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.media.ImageStyle;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class InformCommentViewType implements MoreViewType<Replies, InformCommentViewType.InformCommentViewHolder> {

    /**
     * This is the shared listener for every clickable part, and it stays null with the no-argument
     * constructor. In that case the row and the quick-reply area get no listener, and the nested
     * rows are given a null one.
     */
    private View.OnClickListener clickListener;

    public InformCommentViewType() {

    }

    public InformCommentViewType(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_inform_comment;
    }

    @Override
    public InformCommentViewType.InformCommentViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View layout = inflater.inflate(getViewType(), viewGroup, false);
        return new InformCommentViewType.InformCommentViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(InformCommentViewType.InformCommentViewHolder holder, Replies replies) {
        holder.bindData(replies);
    }

    class InformCommentViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private SimpleDraweeView icon;
        private MyTextView author;
        private MyTextView time;
        private MyTextView content;
        private SimpleDraweeView image;
        private RelativeLayout floorLayout;
        private MyTextView floor;
        private LinearLayout childReplyContainer;
        private RelativeLayout quickReplyLayout;
        private ImageView status;

        InformCommentViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            icon = itemView.findViewById(R.id.inform_comment_avatar);
            author = itemView.findViewById(R.id.inform_comment_author);
            content = itemView.findViewById(R.id.inform_comment_content);
            time = itemView.findViewById(R.id.inform_comment_publish_time);
            image = itemView.findViewById(R.id.inform_comment_image);
            floorLayout = itemView.findViewById(R.id.inform_comment_floor_layout);
            floor = itemView.findViewById(R.id.inform_comment_floor_no);
            childReplyContainer = itemView.findViewById(R.id.inform_comment_reply_container);
            quickReplyLayout = itemView.findViewById(R.id.quick_reply_layout);
            status = itemView.findViewById(R.id.user_status);
        }

        void bindData(final Replies replies) {
            // The avatar URL is suffixed with whatever StringUtils.buildImageResize derives from
            // the icon view, and the attachment image below uses the same pattern.
            icon.setImageURI(replies.user.avatar.url + StringUtils.buildImageResize(icon));
            author.setText(replies.user.username);
            // A deleted reply shows the deletion notice in place of its body. A non-deleted reply
            // with an empty body leaves the text untouched here, and its visibility is settled
            // further down.
            if (replies.deleted) {
                content.setText(StringUtils.textFormatNoti(itemView.getContext().getString(R.string.inform_delete)));
            } else if (!StringUtils.isEmpty(replies.body)) {
                content.setText(StringUtils.textFormat(replies.body));
            }
            content.setOnTouchListener(MyLinkMovementMethod.getInstance());
            time.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(replies.ts))));
            // A new listener is built on every bind so that it captures this reply's user, which
            // means a reused holder opens the current author's profile.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(itemView.getContext(), replies.user);
                }
            });
            // Badge 1 shows the moderator icon, and badges 2 and 3 both show the admin icon. Any
            // other value, including 0, hides the badge view, and that explicit GONE is needed
            // because holders are recycled.
            switch (replies.user.badges) {
                default:
                    status.setVisibility(View.GONE);
                    break;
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
            }

            // When floor_no is empty, the whole floor block is hidden rather than shown with a
            // blank label.
            if (StringUtils.isEmpty(replies.floor_no)) {
                floorLayout.setVisibility(View.GONE);
            } else {
                floorLayout.setVisibility(View.VISIBLE);
                floor.setText(String.valueOf(replies.floor_no));
            }
            // Content visibility is decided in two passes. It is hidden here when the body is
            // empty, but the no-attachment branch below makes it visible again, so an empty body
            // stays hidden only when there is an image to show.
            if (StringUtils.isEmpty(replies.body)) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
            }
            if (replies.attachment != null) {
                image.setVisibility(View.VISIBLE);
                // setImgSize runs first and sizes the image view from the attachment metadata. Its
                // returned width and height are also passed on to the zoom handler.
                final ImageStyle.Size size = setImgSize(replies.attachment.meta);
                image.setImageURI(replies.attachment.url + StringUtils.buildImageResize(image));
                // Zoom is wired only when the attachment URL is non-empty, though the image view
                // is still shown and given a URI either way.
                if (!StringUtils.isEmpty(replies.attachment.url)) {
                    AvatarClickUtils.clickToZoom(image, replies.attachment.url + StringUtils.buildImageResize(image), size.width, size.height);
                }
            } else {
                image.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
            if (clickListener != null) {
                // 点击整个一级回复区域
                itemView.setTag(R.id.icc_tag_commit_reply, replies);
                // Every clickable part carries the same two tag keys, one for the reply and one
                // for a click-type code. The codes are 0 for the whole row, -1 for quick reply, 1
                // for a nested row and 2 for the more-replies button.
                itemView.setTag(R.id.icc_rv_reply_click_type, InformCommentViewType.CLICK_TYPE_REPLY_ITEM_CLICK);
                itemView.setOnClickListener(clickListener);

                // 点击快捷回复按钮
                quickReplyLayout.setTag(R.id.icc_tag_commit_reply, replies);
                quickReplyLayout.setTag(R.id.icc_rv_reply_click_type, InformCommentViewType.CLICK_TYPE_REPLY_QUICK_REPLY_CLICK);
                quickReplyLayout.setOnClickListener(clickListener);
            }

            // 二级回复区域
            childReplyContainer.removeAllViews();
            // The container is emptied first because the holder is reused and old rows would
            // otherwise accumulate. At most the first two nested replies are drawn; with five
            // nested replies, i takes only the values 0 and 1.
            for (int i = 0; i < replies.replies.size() && i < 2; i++) {
                Replies rep = replies.replies.get(i);
                View subReplyView = LayoutInflater.from(context).
                        inflate(R.layout.item_view_inform_sub_reply, null, false);

                subReplyView.setTag(R.id.icc_rv_reply_click_type, InformCommentViewType.CLICK_TYPE_SUB_COMMENT_ITEM_CLICK);
                // The tag holds the parent reply, not the nested reply being drawn, so tapping any
                // nested row hands the listener the top-level reply.
                subReplyView.setTag(R.id.icc_tag_commit_reply, replies);
                subReplyView.setOnClickListener(clickListener);

                MyTextView subReplyText = subReplyView.findViewById(R.id.publish_detail_sub_reply_name);
                StringUtils.getRepliesText(String.format(context.getString(R.string.colon), rep.user.username), rep.body, subReplyText);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The first nested row sits flush at the top, and each later row gets the
                // margin_10dp dimension as its gap.
                if (i == 0) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = (int) context.getResources().getDimension(R.dimen.margin_10dp);
                }
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.margin_9dp);
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.margin_25dp);
                childReplyContainer.addView(subReplyView, params);
            }

            // 更多二级回复按钮
            if (replies.replies_count > 2) {
                // This button appears when replies_count exceeds two. For example, a count of 7
                // gives two preview rows plus this button, whose text is the num_reply string
                // formatted with 7.
                View subReplyView = LayoutInflater.from(context).
                        inflate(R.layout.item_view_inform_sub_reply, null, false);

                subReplyView.setTag(R.id.icc_rv_reply_click_type, InformCommentViewType.CLICK_TYPE_SUB_COMMENT_ALL_CLICK);
                subReplyView.setTag(R.id.icc_tag_commit_reply, replies);
                subReplyView.setOnClickListener(clickListener);

                subReplyView.setBackgroundColor(context.getResources().getColor(R.color.bg));

                MyTextView subReplyText = subReplyView.findViewById(R.id.publish_detail_sub_reply_name);
                subReplyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_14dp));
                subReplyText.setTypeface(Typeface.DEFAULT_BOLD);
                subReplyText.setText(String.format(context.getString(R.string.num_reply), replies.replies_count));
                childReplyContainer.addView(subReplyView);
                // addView without explicit params lets the LinearLayout container create
                // LinearLayout.LayoutParams, which is why this cast holds. The width of 150dp
                // (converted to pixels) and the margins are then written onto that same object.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subReplyView.getLayoutParams();
                params.width = DisplayMetricsTools.dp2px(150f);
                params.topMargin = (int) context.getResources().getDimension(R.dimen.margin_10dp);
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.margin_9dp);
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.margin_25dp);
            }
            // The container is hidden whenever the nested list is empty, regardless of
            // replies_count, and this also hides any more-replies button added above.
            if (replies.replies.size() == 0) {
                childReplyContainer.setVisibility(View.GONE);
            } else {
                childReplyContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Converts the metadata width and height with Double.valueOf and asks
         * ImageStyle.getReplyImageSize for a display size. It writes that size into the image
         * view's params and returns it for reuse. The image view must sit in a RelativeLayout, or
         * the cast throws ClassCastException.
         */
        ImageStyle.Size setImgSize(MetaData metaData) {
            ImageStyle.Size size = ImageStyle.getReplyImageSize(Double.valueOf(metaData.w), Double.valueOf(metaData.h));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = size.width;
            params.height = size.height;
            image.setLayoutParams(params);
            return size;
        }
    }

    /**
     * These codes are written under the icc_rv_reply_click_type tag to mark which part of a row
     * was clicked. Quick reply uses -1, which sits outside the 0 to 2 sequence.
     */
    private final static int CLICK_TYPE_REPLY_ITEM_CLICK = 0;
    private final static int CLICK_TYPE_SUB_COMMENT_ITEM_CLICK = 1;
    private final static int CLICK_TYPE_SUB_COMMENT_ALL_CLICK = 2;
    private final static int CLICK_TYPE_REPLY_QUICK_REPLY_CLICK = -1;
}
