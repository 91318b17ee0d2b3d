/*
 * Renders an incoming private message row: the sender's avatar, an optional send time, and a
 * content bubble chosen by media type (text, image, video or audio). Media is read from files in
 * the message cache directory. When a cached file is absent, the holder starts a background
 * download that posts a LoadAttachmentEvent with the row's position on success, and the file is
 * shown on a later bind. Audio clicks go to the listener the caller passes in, and video clicks
 * open PrivateLetterVideoActivity through the holder's own listener. Each file path is checked to
 * lie inside the cache directory before it is shown or fetched.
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
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.MetaData;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.ui.function.im.LoadAttachmentEvent;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterVideoActivity;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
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
import java.io.IOException;

public class MessageInViewType implements MoreViewType<ConversationMessage, MessageInViewType.MessageInViewHolder> {
    /**
     * Click handler shared by all audio bubbles. It reads the file path and duration from tags
     * that bind sets on the bubble.
     */
    private View.OnClickListener audioClick;

    public MessageInViewType(View.OnClickListener audioClick) {
        this.audioClick = audioClick;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_pl_in;
    }

    @Override
    public MessageInViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new MessageInViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MessageInViewHolder holder, final ConversationMessage message) {
        holder.bindData(message);
    }

    class MessageInViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar;
        FrameLayout contentLayout;
        MyTextView time;
        Context context;

        MessageInViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatar = itemView.findViewById(R.id.pl_in_user_icon);
            contentLayout = itemView.findViewById(R.id.pl_in_content_layout);
            time = itemView.findViewById(R.id.pl_in_send_time);
        }

        void bindData(final ConversationMessage message) {
            // The conversation is looked up by the message's channel, and its partner is used
            // below.
            Conversation conversation = ConversationDatabase.getOneConversation(message.channel);
            //发送者与会话对方是同一用户时，使用会话中对方用户的信息
            if (ConversationDatabase.compareUser(message.sender, conversation.partner)) {
                // The replacement is written into the message object itself, so the avatar and the
                // click handler below both use the partner's record.
                message.sender = conversation.partner;
            }
            avatar.setImageURI(message.sender.avatar.url + StringUtils.buildImageResize(avatar));
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, message.sender);
                }
            });
            if (message.showTime) {
                time.setVisibility(View.VISIBLE);
                // ts holds seconds as a decimal string and is converted to milliseconds. For
                // example, "1.5" becomes 1500.
                time.setText(StringUtils.sendTime(Long.valueOf((long) (Double.valueOf(message.ts) * 1000))));
            } else {
                // INVISIBLE rather than GONE keeps the time's space, so rows with and without a
                // time keep the same layout.
                time.setVisibility(View.INVISIBLE);
            }
            // The previous bind's bubble is removed, because holders are recycled across media
            // types.
            contentLayout.removeAllViews();
            RelativeLayout currentLayout = null;
            // A media type other than these four leaves currentLayout null, so the content area
            // stays empty.
            switch (message.media_type) {
                case "text":
                    currentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_text, contentLayout, false);
                    MyTextView text = currentLayout.findViewById(R.id.pl_out_text);
                    text.setText(StringUtils.textFormat(message.text));
                    text.setOnTouchListener(MyLinkMovementMethod.getInstance());
                    break;
                case "image":
                    currentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_image, contentLayout, false);
                    SimpleDraweeView image = currentLayout.findViewById(R.id.pl_out_image);
                    // The image view is sized from the attachment's width and height before
                    // anything loads, so the bubble keeps its size while a download is pending.
                    setImgSize(message.attachment.metadata, image);
                    File imageFile = new File(SDCardUtil.getMessageCache(), message.attachment.key);
                    // For a key that resolves outside the cache, the sized but empty bubble is
                    // still added below, with no image, no click and no download.
                    if (!isInMessageCache(imageFile)) {
                        break;
                    }
                    if (imageFile.exists()) {
                        Uri uri = Uri.parse("file://" + imageFile.getPath());
                        image.setImageURI(uri);
                        image.setTag(R.id.icc_tag_image_path, imageFile.getPath());
                        image.setOnClickListener(ImageClickUtils.getInstance());
                    } else {
                        // The position is captured now and travels with the event once the
                        // download succeeds.
                        loadMedia(message.attachment.key, getAdapterPosition());
                    }
                    break;
                case "video":
                    currentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_video, contentLayout, false);
                    SimpleDraweeView thumb = currentLayout.findViewById(R.id.pl_video_thumb_image);
                    setImgSize(message.attachment.metadata, thumb);
                    // The thumbnail shares the video's key with the extension swapped. For
                    // example, "v.mp4" becomes "v.jpg".
                    String key = message.attachment.key.replace(".mp4", ".jpg");
                    File thumbFile = new File(SDCardUtil.getMessageCache(), key);
                    if (!isInMessageCache(thumbFile)) {
                        break;
                    }
                    if (thumbFile.exists()) {
                        Uri uri = Uri.parse("file://" + thumbFile.getPath());
                        thumb.setImageURI(uri);
                        // videoClick reads this tag to get the attachment it passes to the player.
                        thumb.setTag(R.id.icc_tag_video, message.attachment);
                        thumb.setOnClickListener(videoClick);
                    } else {
                        loadMedia(key, getAdapterPosition());
                    }

                    break;
                case "audio":
                    currentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_audio, contentLayout, false);
                    View audio = currentLayout.findViewById(R.id.pl_out_audio);
                    MyTextView duration = currentLayout.findViewById(R.id.tv_audio_duration);
                    // Sets the bubble width from the duration and returns whole seconds for the
                    // label. For example, 12 gives the text 12''.
                    int audioDuration = setAudioDuration(message.attachment.metadata, audio);
                    duration.setText(String.valueOf(audioDuration) + "''");
                    File audioFile = new File(SDCardUtil.getMessageCache(), message.attachment.key);
                    // Audio becomes clickable only when the file is already cached. A missing
                    // file inside the cache is downloaded, as for images.
                    if (isInMessageCache(audioFile) && audioFile.exists()) {
                        currentLayout.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                        currentLayout.setTag(R.id.icc_tag_audio_duration, audioDuration);
                        currentLayout.setOnClickListener(audioClick);
                    } else if (isInMessageCache(audioFile)) {
                        loadMedia(message.attachment.key, getAdapterPosition());
                    }
                    break;
            }
            if (currentLayout != null) {
                contentLayout.addView(currentLayout);
            }
        }

        /**
         * Both paths are made canonical, so ".." segments and links are resolved before the prefix
         * test. With a base of "/c/msg", the prefix is "/c/msg/". The key "a.jpg" resolves to
         * "/c/msg/a.jpg" and passes, while "../x" resolves outside and fails. An IOException
         * during resolution counts as outside.
         */
        private boolean isInMessageCache(File file) {
            try {
                String base = new File(SDCardUtil.getMessageCache(), "").getCanonicalPath();
                String path = file.getCanonicalPath();
                // The trailing separator keeps a sibling directory such as "/c/msg2" from matching
                // "/c/msg".
                return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * ImageStyle maps the attachment's width and height, parsed as doubles, to the pixel size
         * used for the bubble.
         */
        void setImgSize(MetaData metaData, SimpleDraweeView image) {
            ImageStyle.Size size = ImageStyle.getIMImageSize(Double.valueOf(metaData.width), Double.valueOf(metaData.height));
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            lp.width = size.width;
            lp.height = size.height;
            image.setLayoutParams(lp);
        }

        /**
         * The download runs on a background executor. Success posts the event through EventBus,
         * and no event is posted unless success is called.
         */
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
         * The holder's own listener. It is set only on thumbnails whose file is already cached.
         */
        View.OnClickListener videoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAttachment attachment = (MessageAttachment) v.getTag(R.id.icc_tag_video);
                Intent intent = new Intent();
                intent.setClass(context, PrivateLetterVideoActivity.class);
                intent.putExtra("intent_video_attachment", attachment);
                context.startActivity(intent);
            }
        };

        /**
         * Any fractional part is cut off before parsing, so "12.7" becomes 12 seconds and a width
         * of dp2px(12*2+80), which is 104dp. Null metadata gives the minimum 80dp width and a
         * duration of 0.
         */
        int setAudioDuration(MetaData metaData, View audio) {
            int duration;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) audio.getLayoutParams();
            if (metaData != null) {
                String strDuration = metaData.duration;
                if (strDuration.contains(".")) {
                    int index = strDuration.indexOf(".");
                    strDuration = strDuration.substring(0, index);
                }
                duration = Integer.valueOf(strDuration);
                lp.width = DisplayMetricsTools.dp2px(duration * 2 + 80);
            } else {
                lp.width = DisplayMetricsTools.dp2px(80f);
                duration = 0;
            }
            audio.setLayoutParams(lp);
            return duration;
        }
    }
}
