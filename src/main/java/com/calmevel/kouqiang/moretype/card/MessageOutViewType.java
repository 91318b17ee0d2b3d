/*
 * Renders an outgoing private-message row in a RecyclerView for text, image, video or audio
 * messages. Each bind clears the holder's content area and inflates a fresh sub-layout chosen by
 * media_type. Attachments are read from the message cache directory by attachment key. Missing
 * ones are downloaded in the background, and a LoadAttachmentEvent with the row position is posted
 * on success. Resend and audio taps go to the listeners given to the constructor, while video taps
 * open the video screen from inside the holder.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.ui.function.im.LoadAttachmentEvent;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterVideoActivity;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.MyLinkMovementMethod;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.media.ImageClickUtils;
import com.calmevel.kouqiang.utils.media.ImageStyle;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class MessageOutViewType implements MoreViewType<ConversationMessage, MessageOutViewType.MessageOutViewHolder> {

    /**
     * Receives the resend icon of a failed message, with that ConversationMessage stored under the
     * icc_tag_message tag.
     */
    private View.OnClickListener reSendClick;
    /**
     * Receives the whole audio bubble, tagged with the cached file path and the duration in whole
     * seconds.
     */
    private View.OnClickListener audioClick;

    public MessageOutViewType(View.OnClickListener reSendClick, View.OnClickListener audioClick) {
        this.reSendClick = reSendClick;
        this.audioClick = audioClick;
    }

    @Override
    public int getViewType() {
        // The layout id serves both as the view type key and as the layout inflated in
        // onCreateViewHolder.
        return R.layout.item_view_pl_out;
    }

    @Override
    public MessageOutViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MessageOutViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MessageOutViewHolder holder, ConversationMessage conversationMessage) {
        holder.bindData(conversationMessage);
    }

    /**
     * Only time and contentLayout come from the item layout; loading, unRead and resend are
     * reassigned on every bind from the newly inflated sub-layout.
     */
    class MessageOutViewHolder extends RecyclerView.ViewHolder {
        Context context;
        MyTextView time;
        FrameLayout contentLayout;
        ImageView resend;
        View unRead;
        ProgressBar loading;
        View.OnClickListener videoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set only in the video branch of bindData and only when the video file
                // is cached, which is also the only case where this listener is attached.
                MessageAttachment videoAttachment = (MessageAttachment) v.getTag(R.id.icc_tag_video);
                Intent intent = new Intent();
                intent.setClass(context, PrivateLetterVideoActivity.class);
                intent.putExtra("intent_video_attachment", videoAttachment);
                context.startActivity(intent);
            }
        };

        MessageOutViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            contentLayout = itemView.findViewById(R.id.pl_out_content_layout);
            time = itemView.findViewById(R.id.pl_out_send_time);
        }

        /**
         * Because contentLayout is emptied and a new sub-layout is inflated each time, a recycled
         * holder keeps none of the previous message's views, tags or listeners. An unknown
         * media_type leaves the content area empty.
         */
        void bindData(ConversationMessage conversationMessage) {
            if (conversationMessage.showTime) {
                // For example, a ts of 1500000000.5 becomes 1500000000500 ms before it is
                // formatted.
                time.setVisibility(View.VISIBLE);
                // ts is in seconds
                time.setText(StringUtils.sendTime((long) (Double.valueOf(conversationMessage.ts) * 1000.0)));
            } else {
                time.setVisibility(View.INVISIBLE);
            }
            contentLayout.removeAllViews();
            RelativeLayout convertView = null;
            switch (conversationMessage.media_type) {
                case "text":
                    convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_text, contentLayout, false);
                    // setDefaultLayout must run before buildDefaultLayout, because it assigns the
                    // status view fields that buildDefaultLayout reads from this sub-layout.
                    setDefaultLayout(convertView);
                    buildDefaultLayout(conversationMessage);
                    MyTextView text = convertView.findViewById(R.id.pl_out_text);
                    text.setText(StringUtils.textFormat(conversationMessage.text));
                    text.setOnTouchListener(MyLinkMovementMethod.getInstance());
                    break;
                case "image":
                    convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_image, contentLayout, false);
                    setDefaultLayout(convertView);
                    buildDefaultLayout(conversationMessage);
                    SimpleDraweeView image = convertView.findViewById(R.id.pl_out_image);
                    // The view gets its size from the metadata before any image is set, so it has
                    // its final size while a download is still pending.
                    setImgSize(conversationMessage.attachment.metadata, image);
                    File imageFile = new File(SDCardUtil.getMessageCache(), conversationMessage.attachment.key);
                    if (imageFile.exists()) {
                        Uri uri = Uri.fromFile(imageFile);
                        image.setImageURI(uri);
                        image.setTag(R.id.icc_tag_image_path, imageFile.getPath());
                        image.setTag(R.id.icc_tag_image_height, conversationMessage.attachment.metadata.height);
                        image.setTag(R.id.icc_tag_image_width, conversationMessage.attachment.metadata.width);
                        // The shared ImageClickUtils listener is attached only together with the
                        // path and size tags, and only when the image is cached.
                        image.setOnClickListener(ImageClickUtils.getInstance());
                    } else {
                        // The position is captured at bind time and posted unchanged when the
                        // download succeeds. Until a later bind finds the file, the image has no
                        // click listener.
                        loadMedia(conversationMessage.attachment.key, getAdapterPosition());
                    }
                    break;
                case "video":
                    convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_video, contentLayout, false);
                    setDefaultLayout(convertView);
                    buildDefaultLayout(conversationMessage);
                    SimpleDraweeView thumb = convertView.findViewById(R.id.pl_video_thumb_image);
                    setImgSize(conversationMessage.attachment.metadata, thumb);
                    // The thumbnail key replaces every ".mp4" in the video key with ".jpg", so
                    // "a1.mp4" gives "a1.jpg". A key without ".mp4" is returned unchanged.
                    String thumbKey = conversationMessage.attachment.key.replace(".mp4", ".jpg");
                    File videoFile = new File(SDCardUtil.getMessageCache(), conversationMessage.attachment.key);
                    // The video and its thumbnail are checked and downloaded separately, so one
                    // bind can start two downloads.
                    if (videoFile.exists()) {
                        thumb.setTag(R.id.icc_tag_video, conversationMessage.attachment);
                        thumb.setOnClickListener(videoClick);
                    } else {
                        loadMedia(conversationMessage.attachment.key, getAdapterPosition());
                    }
                    File thumbFile = new File(SDCardUtil.getMessageCache(), thumbKey);
                    if (thumbFile.exists()) {
                        Uri uri = Uri.parse("file://" + thumbFile.getPath());
                        thumb.setImageURI(uri);
                    } else {
                        loadMedia(thumbKey, getAdapterPosition());
                    }
                    break;
                case "audio":
                    convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_audio, contentLayout, false);
                    setDefaultLayout(convertView);
                    buildDefaultLayout(conversationMessage);
                    View audio = convertView.findViewById(R.id.pl_out_audio);
                    MyTextView duration = convertView.findViewById(R.id.tv_audio_duration);
                    int len = setAudioDuration(conversationMessage.attachment.metadata, audio);
                    // The duration is shown with two apostrophes: 12 seconds gives "12''".
                    duration.setText(String.valueOf(len) + "''");
                    File audioFile = new File(SDCardUtil.getMessageCache(), conversationMessage.attachment.key);
                    // The click listener and its path and duration tags are attached only when the
                    // audio file is already cached. A missing file is downloaded, as for images.
                    if (audioFile.exists()) {
                        convertView.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                        convertView.setTag(R.id.icc_tag_audio_duration, len);
                        convertView.setOnClickListener(audioClick);
                    } else {
                        loadMedia(conversationMessage.attachment.key, getAdapterPosition());
                    }
                    break;
                default:
                    break;
            }
            if (convertView != null) {
                contentLayout.addView(convertView);
            }
        }

        /**
         * Every sub-layout inflated in bindData must contain pl_default_loading, pl_default_unread
         * and pl_default_resend, or these calls fail on a null view.
         */
        void setDefaultLayout(RelativeLayout convertView) {
            loading = convertView.findViewById(R.id.pl_default_loading);
            unRead = convertView.findViewById(R.id.pl_default_unread);
            resend = convertView.findViewById(R.id.pl_default_resend);
            loading.setVisibility(View.GONE);
            unRead.setVisibility(View.GONE);
            resend.setVisibility(View.GONE);
        }

        void buildDefaultLayout(ConversationMessage message) {
            if (message.loading) {
                loading.setVisibility(View.VISIBLE);
            } else {
                loading.setVisibility(View.GONE);
            }

            // The loading and failed flags are checked separately, so the spinner and the resend
            // icon can both be visible.
            if (message.failed) {
                resend.setVisibility(View.VISIBLE);
            } else {
                resend.setVisibility(View.GONE);
            }

            // Nothing is cleared when the icon is hidden, and nothing needs to be, since resend
            // belongs to a view inflated in this bind.
            if (resend.getVisibility() == View.VISIBLE) {
                resend.setTag(R.id.icc_tag_message, message);
                resend.setOnClickListener(reSendClick);
            }
        }

        void setImgSize(MetaData metaData, SimpleDraweeView image) {
            // The existing layout params are changed in place to the size
            // ImageStyle.getIMImageSize returns for the original dimensions.
            ImageStyle.Size size = ImageStyle.getIMImageSize(Double.valueOf(metaData.width), Double.valueOf(metaData.height));
            ViewGroup.LayoutParams lp = image.getLayoutParams();

            lp.width = size.width;
            lp.height = size.height;
            image.setLayoutParams(lp);
        }

        void loadMedia(final String key, final int position) {
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    STSUtils.downLoad("message", key, new STSUtils.STSListener() {
                        @Override
                        public void success() {
                            EventBus.getDefault().post(new LoadAttachmentEvent(position));
                        }
                    });
                }
            });
        }

        /**
         * The bubble width is 80 dp plus 2 dp per second. For a duration of "12.7", everything
         * after the dot is dropped with no rounding, so len is 12 and the width is dp2px(104).
         * With null metadata, len is 0 and the width is 80 dp.
         */
        int setAudioDuration(MetaData metaData, View audio) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) audio.getLayoutParams();
            int len = 0;
            if (metaData != null) {
                String duration = metaData.duration;
                if (duration.contains(".")) {
                    int index = duration.indexOf(".");
                    duration = duration.substring(0, index);
                }
                len = Integer.valueOf(duration);
                lp.width = DisplayMetricsTools.dp2px(80 + len * 2);
            } else {
                lp.width = DisplayMetricsTools.dp2px(80.0F);
            }
            audio.setLayoutParams(lp);
            return len;
        }
    }
}
