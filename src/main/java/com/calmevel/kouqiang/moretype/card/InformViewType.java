/*
 * Renders one row of a notification list for a multi-type RecyclerView adapter, where each row
 * stands for a MergeNotification, a list of Notification entries grouped together.
 * onCreateViewHolder inflates the layout whose id doubles as the view type, and onBindViewHolder
 * hands the group to InformViewHolder.bindData. bindData reads the kind of the first entry and,
 * per kind, fills the icon, title, time and content line, then calls addText or addEmoji for the
 * body, addThumbLayout for the thumbnail, and contentClick and itemClick for the two tap targets.
 * Because holders are recycled, every matched branch resets the body and both listeners instead of
 * relying on a fresh view.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.NotificationResponse;
import com.calmevel.kouqiang.network.response.model.Notification;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.message.InformDetailActivity;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.MyLinkMovementMethod;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.List;

/**
 * Binds NotificationResponse.MergeNotification groups to InformViewHolder; it keeps no state of
 * its own, so one instance can serve every row.
 */
public class InformViewType implements MoreViewType<NotificationResponse.MergeNotification, InformViewType.InformViewHolder> {
    @Override
    public int getViewType() {
        // The layout resource id is also returned as the view type, so it must stay distinct from
        // the view types of any other MoreViewType registered with the same adapter.
        return R.layout.item_view_inform;
    }

    @Override
    public InformViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it; the RecyclerView attaches it itself.
        View v = inflater.inflate(getViewType(), parent, false);
        return new InformViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InformViewHolder informViewHolder, NotificationResponse.MergeNotification notification) {
        informViewHolder.bindData(notification);
    }

    /**
     * Holds the views of one row and the Context used for strings, inflation and starting
     * activities; it is rebound many times as the list scrolls, so each bind has to overwrite
     * every view and listener it relies on.
     */
    class InformViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView typeImage;         //通知类型image
        private SimpleDraweeView thumbImage;        //缩略图
        private MyTextView informTitle;             //内容title
        private MyTextView informTime;              //发生时间
        /**
         * Shows the first character of the topic title when the topic has no attachment image;
         * after addThumbLayout(true, ...) exactly one of this and thumbImage is visible.
         */
        private MyTextView informThumbName;
        private MyTextView informContentName;
        private FrameLayout thumbLayout;
        /**
         * Body area refilled on each bind: a vertical list of reply lines from addText, a
         * horizontal row of reaction counters from addEmoji, or emptied.
         */
        private LinearLayout customLayout;
        /**
         * Holds the content line and, where contentClick enables it, opens the topic when tapped.
         */
        private RelativeLayout contentLayout;
        private Context context;

        /**
         * All view lookups happen once here, so bindData only changes state on cached views.
         */
        InformViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            typeImage = itemView.findViewById(R.id.inform_item_image);
            thumbImage = itemView.findViewById(R.id.inform_item_thumb_image);
            informTitle = itemView.findViewById(R.id.inform_item_inform_title);
            informTime = itemView.findViewById(R.id.inform_item_time);
            informThumbName = itemView.findViewById(R.id.inform_item_topic_thumb_name);
            informContentName = itemView.findViewById(R.id.inform_item_content_name);
            thumbLayout = itemView.findViewById(R.id.inform_item_inform_thumb_layout);
            customLayout = itemView.findViewById(R.id.inform_item_inform_custom_layout);
            contentLayout = itemView.findViewById(R.id.inform_item_inform_content_layout);

        }

        /**
         * Precondition: mergeList has at least one entry, since get(0) alone decides the kind, the
         * time and the content line; later entries matter only through mergeList.size(), addText,
         * addEmoji and the list handed to itemClick. Which content fields must be non-null depends
         * on the branch: topic for the topic kinds, parent_reply for reply_replied and
         * mentioned_in_child_reply, reply for reply_deleted, board for topic_moved.
         */
        void bindData(NotificationResponse.MergeNotification notification) {
            List<Notification> mergeList = notification.mergeList;
            switch (mergeList.get(0).kind) {
                case "topic_replied":
                    typeImage.setImageResource(R.mipmap.icon_notify_comment);
                    // The format string receives the group size, so three merged replies to one
                    // topic format with 3.
                    informTitle.setText(String.format(context.getString(R.string.topic_reply),mergeList.size()));
                    // The row shows the time of the first entry only, converted by
                    // SystemUtils.getTime and formatted by StringUtils.compTime.
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(notification.mergeList.get(0).content.topic.title);
                    contentLayout.setVisibility(View.VISIBLE);
                    // isTopic true makes addText read content.reply of each entry.
                    addText(mergeList, true);
                    addThumbLayout(true, mergeList.get(0));
                    // contentClick gets the first entry, so tapping the content area opens the
                    // topic of the first merged notification.
                    contentClick(true, mergeList.get(0));
                    // Tapping elsewhere on the row opens InformDetailActivity with the whole
                    // merged list and this kind's label.
                    itemClick(true, context.getString(R.string.intent_comment), mergeList);
                    break;
                case "reply_replied":
                    typeImage.setImageResource(R.mipmap.icon_notify_reply);
                    informTitle.setText(String.format(context.getString(R.string.reply_reply),mergeList.size()));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    // An image attachment puts the image_reply label before the raw body; any
                    // other attachment, or none, passes the body through StringUtils.textFormat
                    // instead.
                    if (notification.mergeList.get(0).content.parent_reply.attachment != null) {
                        if (notification.mergeList.get(0).content.parent_reply.attachment.type.equals("image")) {
                            informContentName.setText(context.getString(R.string.image_reply) + notification.mergeList.get(0).content.parent_reply.body);
                        } else {
                            informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.parent_reply.body));
                        }
                    }else{
                        informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.parent_reply.body));
                    }
                    contentLayout.setVisibility(View.VISIBLE);
                    // isTopic false makes addText read content.child_reply of each entry.
                    addText(mergeList, false);
                    // With false, addThumbLayout only hides thumbLayout and never reads the
                    // notification.
                    addThumbLayout(false, mergeList.get(0));
                    // Clears any topic-opening listener left on the content area by the row's
                    // previous binding.
                    contentClick(false, null);
                    itemClick(true, context.getString(R.string.intent_reply), mergeList);
                    break;
                case "mentioned_in_topic":
                    typeImage.setImageResource(R.mipmap.icon_notify_mention);
                    informTitle.setText(String.format(context.getString(R.string.mention_in_topic),mergeList.size()));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(mergeList.get(0).content.topic.title);
                    contentLayout.setVisibility(View.VISIBLE);
                    // No body for this kind: the children from a previous binding are dropped so a
                    // recycled row shows nothing here.
                    customLayout.removeAllViews();
                    addThumbLayout(true, mergeList.get(0));
                    contentClick(true, mergeList.get(0));
                    // With false, itemClick ignores type and list and only removes the row
                    // listener.
                    itemClick(false, null, null);
                    break;
                case "mentioned_in_parent_reply":
                    typeImage.setImageResource(R.mipmap.icon_notify_mention);
                    // A single mention formats only the notifier's name; a larger group formats
                    // the first notifier's name and the group size, so two merged mentions give
                    // that name plus 2.
                    if (mergeList.size() == 1) {
                        informTitle.setText(String.format(context.getString(R.string.mention_in_reply),mergeList.get(0).notifier.username));
                    } else {
                        informTitle.setText(String.format(context.getString(R.string.mention_in_reply_many),mergeList.get(0).notifier.username,mergeList.size()));
                    }
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.topic.title));
                    thumbLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    addText(mergeList, true);
                    addThumbLayout(true, mergeList.get(0));
                    contentClick(true, mergeList.get(0));
                    itemClick(true, context.getString(R.string.intent_mention), mergeList);
                    break;
                case "mentioned_in_child_reply":
                    typeImage.setImageResource(R.mipmap.icon_notify_mention);
                    if (mergeList.size() == 1) {
                        informTitle.setText(String.format(context.getString(R.string.mention_in_reply),mergeList.get(0).notifier.username));
                    } else {
                        informTitle.setText(String.format(context.getString(R.string.mention_in_reply_many),mergeList.get(0).notifier.username,mergeList.size()));
                    }
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    if (notification.mergeList.get(0).content.parent_reply.attachment != null) {
                        if (notification.mergeList.get(0).content.parent_reply.attachment.type.equals("image")) {
                            informContentName.setText(context.getString(R.string.image_reply) + notification.mergeList.get(0).content.parent_reply.body);
                        } else {
                            informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.parent_reply.body));
                        }
                    }else{
                        informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.parent_reply.body));
                    }
                    thumbLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    addText(mergeList, false);
                    addThumbLayout(false, mergeList.get(0));
                    contentClick(false, null);
                    itemClick(true, context.getString(R.string.intent_mention), mergeList);
                    break;
                case "topic_reacted":
                    typeImage.setImageResource(R.mipmap.icon_notify_emoji);
                    informTitle.setText(String.format(context.getString(R.string.topic_reaction),mergeList.size()));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(mergeList.get(0).content.topic.title);
                    contentLayout.setVisibility(View.VISIBLE);
                    // The body is a row of reaction counters instead of text lines.
                    addEmoji(mergeList);
                    addThumbLayout(true, mergeList.get(0));
                    contentClick(true, mergeList.get(0));
                    itemClick(true, context.getString(R.string.intent_reacted), mergeList);
                    break;
                case "topic_favorited":
                    typeImage.setImageResource(R.mipmap.icon_notify_favortie);
                    informTitle.setText(String.format(context.getString(R.string.topic_favorited),mergeList.size()));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(mergeList.get(0).content.topic.title);
                    contentLayout.setVisibility(View.VISIBLE);
                    customLayout.removeAllViews();
                    addThumbLayout(true, mergeList.get(0));
                    contentClick(true, mergeList.get(0));
                    itemClick(false, context.getString(R.string.intent_favorite), mergeList);
                    break;
                case "topic_moved":
                    typeImage.setImageResource(R.mipmap.icon_notify_wraning);
                    // Unlike the counted kinds, the title is formatted with content.board.name of
                    // the first entry instead of the group size.
                    informTitle.setText(String.format(context.getString(R.string.topic_move),mergeList.get(0).content.board.name));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(mergeList.get(0).content.topic.title);
                    contentLayout.setVisibility(View.VISIBLE);
                    customLayout.removeAllViews();
                    addThumbLayout(true, mergeList.get(0));
                    contentClick(true, mergeList.get(0));
                    itemClick(false, null, null);
                    break;
                case "user_banned":
                    typeImage.setImageResource(R.mipmap.icon_notify_wraning);
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informTitle.setText(context.getString(R.string.user_banned));
                    // The content line passes two times to compTime: the content's end_ts and the
                    // notification's ts, each converted by SystemUtils.getTime.
                    informContentName.setText(StringUtils.compTime(SystemUtils.getTime(mergeList.get(0).content.end_ts),SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    contentLayout.setVisibility(View.VISIBLE);
                    customLayout.removeAllViews();
                    addThumbLayout(false, null);
                    contentClick(false, null);
                    itemClick(false, null, null);
                    break;
                case "user_unban":
                    typeImage.setImageResource(R.mipmap.icon_notify_info);
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informTitle.setText(context.getString(R.string.user_unbanned));
                    // Only the title and time are shown, so the whole content area is hidden;
                    // every other branch sets it back to VISIBLE, which a recycled row depends on.
                    contentLayout.setVisibility(View.GONE);
                    customLayout.removeAllViews();
                    addThumbLayout(false, null);
                    contentClick(false, null);
                    itemClick(false, null, null);
                    break;
                case "topic_deleted":
                    typeImage.setImageResource(R.mipmap.icon_notify_wraning);
                    informTitle.setText(context.getString(R.string.topic_delete));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    informContentName.setText(mergeList.get(0).content.topic.title);
                    customLayout.removeAllViews();
                    contentLayout.setVisibility(View.VISIBLE);
                    addThumbLayout(true, mergeList.get(0));
                    // The content area shows the title and thumbnail but is not tappable, and the
                    // row gets no listener either.
                    contentClick(false, null);
                    itemClick(false, null, null);
                    break;
                case "reply_deleted":
                    typeImage.setImageResource(R.mipmap.icon_notify_wraning);
                    informTitle.setText(context.getString(R.string.reply_delete));
                    informTime.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(mergeList.get(0).ts))));
                    // Reads content.reply rather than parent_reply; the image-or-text rule is the
                    // same as in reply_replied.
                    if (notification.mergeList.get(0).content.reply.attachment != null) {
                        if (notification.mergeList.get(0).content.reply.attachment.type.equals("image")) {
                            informContentName.setText(context.getString(R.string.image_reply) + mergeList.get(0).content.reply.body);
                        } else {
                            informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.reply.body));
                        }
                    }else{
                        informContentName.setText(StringUtils.textFormat(notification.mergeList.get(0).content.reply.body));
                    }
                    customLayout.removeAllViews();
                    contentLayout.setVisibility(View.VISIBLE);
                    addThumbLayout(false, null);
                    contentClick(false, null);
                    itemClick(false, null, null);
                    break;
            }
        }

        /**
         * When add is true, notification must be non-null and carry content.topic. When add is false notification is
         * never read, which is why callers pass null. An attachment URL shows the resized image.
         * Otherwise the first character of the topic title stands in, which needs a non-empty
         * title.
         */
        void addThumbLayout(boolean add, Notification notification) {
            if (add) {
                thumbLayout.setVisibility(View.VISIBLE);
                if(!StringUtils.isEmpty(notification.content.topic.attachment_url)){
                    // Both views are set on each path so a recycled row never shows the image and
                    // the letter together.
                    informThumbName.setVisibility(View.GONE);
                    thumbImage.setVisibility(View.VISIBLE);
                    // The suffix from StringUtils.buildImageResize is computed from thumbImage and
                    // appended to the URL before it is loaded.
                    thumbImage.setImageURI(notification.content.topic.attachment_url + StringUtils.buildImageResize(thumbImage));
                }else{
                    thumbImage.setVisibility(View.GONE);
                    informThumbName.setVisibility(View.VISIBLE);
                    informThumbName.setText(notification.content.topic.title.subSequence(0,1));
                }
            } else {
                thumbLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Rebuilds customLayout as a vertical list of at most two "name : text" lines, followed by
         * one look-more line when the group has three or more entries. Example: five entries give
         * lines for entries 0 and 1, then a third view holding only the look_more text, after
         * which the loop stops; two entries give two lines and no look-more line.
         */
        void addText(List<Notification> mergeList, boolean isTopic) {
            customLayout.removeAllViews();
            customLayout.setOrientation(LinearLayout.VERTICAL);
            for (Notification notification : mergeList) {
                MyTextView text = new MyTextView(context);
                // The view is added before its params are read because getLayoutParams returns
                // null for a view made in code until addView gives it LinearLayout defaults.
                customLayout.addView(text);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.setMargins(0, 0, 0, DisplayMetricsTools.dp2px(8));
                // indexOf gives the entry's position in the group; from the third entry on, the
                // look-more line replaces the entry and ends the loop.
                if (mergeList.indexOf(notification) >= 2) {
                    text.append(StringUtils.textFormatNoti(context.getString(R.string.look_more)));
                    break;
                }
                if (isTopic) {
                    text.append(notification.notifier.username + " : ");
                    // A deleted reply shows the inform_delete label instead of its body. When the
                    // reply has an attachment, only the image type appends anything (the
                    // image_reply label); the body is appended only when there is no attachment.
                    if(notification.content.reply.deleted){
                        text.append(StringUtils.textFormatNoti(context.getString(R.string.inform_delete)));
                    }else{
                        if (notification.content.reply.attachment != null) {
                            if (notification.content.reply.attachment.type.equals("image")) {
                                text.append(StringUtils.textFormatNoti(context.getString(R.string.image_reply)));
                            }
                        }else{
                            text.append(StringUtils.textFormatNoti(notification.content.reply.body));
                        }
                    }
                } else {
                    text.append(notification.notifier.username + " : ");
                    // Child replies ignore attachments: deleted ones show the inform_delete label,
                    // others their body through textFormatNoti.
                    if(notification.content.child_reply.deleted){
                        text.append(StringUtils.textFormatNoti(context.getString(R.string.inform_delete)));
                    }else{
                        text.append(StringUtils.textFormatNoti(notification.content.child_reply.body));
                    }
                }
                // Touches on each line go to the shared MyLinkMovementMethod instance; it is set
                // per line because every line is a new view.
                text.setOnTouchListener(MyLinkMovementMethod.getInstance());
            }
        }

        /**
         * Counts the group's reactions by name and shows one counter chip per name with a nonzero
         * count, always in the order thinking_face, scream, joy, thumbsdown, thumbsup, whatever
         * the order of the entries. Reaction names outside these five are not counted. Example:
         * reactions joy, thumbsup, joy give a joy chip showing 2 followed by a thumbsup chip
         * showing 1.
         */
        void addEmoji(List<Notification> mergeList) {
            customLayout.removeAllViews();
            customLayout.setOrientation(LinearLayout.HORIZONTAL);
            int thinking_face = 0;
            int scream = 0;
            int joy = 0;
            int thumbsdown = 0;
            int thumbsup = 0;
            for (Notification n : mergeList) {
                switch (n.content.reaction) {
                    case "thinking_face":
                        thinking_face += 1;
                        break;
                    case "scream":
                        scream += 1;
                        break;
                    case "joy":
                        joy += 1;
                        break;
                    case "thumbsdown":
                        thumbsdown += 1;
                        break;
                    case "thumbsup":
                        thumbsup += 1;
                        break;
                }
            }
            if (thinking_face >= 1) {
                // Each chip inflates the same emoji layout without a parent and reveals only the
                // icon for its reaction; the count goes into publish_detail_show_emoji_num.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
                layout.findViewById(R.id.publish_detail_show_emoji_thinking).setVisibility(View.VISIBLE);
                MyTextView num = layout.findViewById(R.id.publish_detail_show_emoji_num);
                num.setText(thinking_face + "");
                customLayout.addView(layout);
                // Params are read after addView for the same reason as in addText: the view
                // inflated without a parent has none until customLayout assigns defaults. The
                // margins add 8dp to the right and bottom of each chip.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, 0, DisplayMetricsTools.dp2px(8), DisplayMetricsTools.dp2px(8));
            }
            if (scream >= 1) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
                layout.findViewById(R.id.publish_detail_show_emoji_scream).setVisibility(View.VISIBLE);
                MyTextView num = layout.findViewById(R.id.publish_detail_show_emoji_num);
                num.setText(scream + "");
                customLayout.addView(layout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, 0, DisplayMetricsTools.dp2px(8), DisplayMetricsTools.dp2px(8));
            }
            if (joy >= 1) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
                layout.findViewById(R.id.publish_detail_show_emoji_joy).setVisibility(View.VISIBLE);
                MyTextView num = layout.findViewById(R.id.publish_detail_show_emoji_num);
                num.setText(joy + "");
                customLayout.addView(layout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, 0, DisplayMetricsTools.dp2px(8), DisplayMetricsTools.dp2px(8));
            }
            if (thumbsdown >= 1) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
                layout.findViewById(R.id.publish_detail_show_emoji_thumbsdown).setVisibility(View.VISIBLE);
                MyTextView num = layout.findViewById(R.id.publish_detail_show_emoji_num);
                num.setText(thumbsdown + "");
                customLayout.addView(layout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, 0, DisplayMetricsTools.dp2px(8), DisplayMetricsTools.dp2px(8));
            }
            if (thumbsup >= 1) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
                layout.findViewById(R.id.publish_detail_show_emoji_thumbsup).setVisibility(View.VISIBLE);
                MyTextView num = layout.findViewById(R.id.publish_detail_show_emoji_num);
                num.setText(thumbsup + "");
                customLayout.addView(layout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, 0, DisplayMetricsTools.dp2px(8), DisplayMetricsTools.dp2px(8));
            }
        }

        /**
         * When isClick is true, notification must be non-null with content.topic set; the listener
         * captures it, so a tap on the content area opens TopicDetailActivity with the
         * notification id, topic id and kind as extras. When false the listener is removed, which
         * a recycled row needs so it does not open the previous row's topic.
         */
        void contentClick(boolean isClick, final Notification notification) {
            if (isClick) {
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_notification_id", notification.id);
                        intent.putExtra("intent_topic_id", notification.content.topic.id);
                        intent.putExtra("intent_noti_reason", notification.kind);
                        context.startActivity(intent);
                    }
                });
            } else {
                contentLayout.setOnClickListener(null);
            }
        }

        /**
         * Same pattern for the whole row: when isClick is true a tap opens InformDetailActivity
         * with type and the merged list; when false both arguments are ignored and the listener is
         * removed.
         */
        void itemClick(boolean isClick, final String type, final List<Notification> list) {
            if (isClick) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, InformDetailActivity.class);
                        intent.putExtra("intent_invitation", type);
                        // The cast requires the list's runtime class to implement Serializable;
                        // otherwise the tap throws ClassCastException.
                        intent.putExtra("intent_invitation_list", (Serializable) list);
                        context.startActivity(intent);
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }
        }
    }

}
