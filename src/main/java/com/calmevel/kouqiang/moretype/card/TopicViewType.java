/*
 * Renders one topic row in a feed or board list and opens the topic's detail screen on tap. Each
 * bind fills counts, author, board, time, an optional thumbnail and avatar. It then splits the
 * title across the title and description lines based on the width left beside the thumbnail, and
 * grays the text of topics already recorded as read. Tapping records the topic as read and posts a
 * TopicReadEvent. A long-click listener, when given, receives the topic and position through view
 * tags, and the topicType chosen at construction decides whether board-specific views are hidden.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.persistence.TopicReadDatabase;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicReadEvent;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicViewType implements MoreViewType<Topic, TopicViewType.TopicViewHolder> {

    /**
     * Values for topicType: BOARD_TOPIC hides the board label and the arrow, and FEED_TOPIC leaves
     * them as laid out.
     */
    public static final String FEED_TOPIC = "feed_topic";
    public static final String BOARD_TOPIC = "board_topic";

    private View.OnLongClickListener longClickListener;
    private String topicType;

    /**
     * longClickListener may be null, in which case this class sets no long-click handler on rows.
     */
    public TopicViewType(String topicType,View.OnLongClickListener longClickListener) {
        this.topicType = topicType;
        this.longClickListener =longClickListener;
    }
    @Override
    public int getViewType() {
        return R.layout.item_view_pop_topic;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(getViewType(), parent, false);
        return new TopicViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, Topic topic) {
        holder.bindData(topic);
    }

    class TopicViewHolder extends RecyclerView.ViewHolder{

        private MyTextView author;
        private MyTextView boardName;
        private MyTextView commentAmount;
        private MyTextView ts;
        private SimpleDraweeView avatar;
        private SimpleDraweeView thumb;
        private MyTextView title;
        private MyTextView desc;
        private MyTextView viewAmount;
        private ImageView topicTo;

        TopicViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.topic_user_icon);
            thumb = itemView.findViewById(R.id.topic_item_thumb_image);
            author = itemView.findViewById(R.id.topic_user_name);
            boardName = itemView.findViewById(R.id.topic_board);
            title = itemView.findViewById(R.id.topic_item_title);
            ts = itemView.findViewById(R.id.topic_time);
            desc = itemView.findViewById(R.id.topic_item_desc);
            commentAmount = itemView.findViewById(R.id.topic_comment);
            viewAmount = itemView.findViewById(R.id.topic_views);
            topicTo = itemView.findViewById(R.id.topic_to);
        }

        void bindData(Topic topic){
            // Read state is looked up once per bind and later picks gray or black text.
            boolean isTopicRead = TopicReadDatabase.selectIsTopicRead(topic);
            // Both counts are parsed from strings before being collapsed; a non-numeric value
            // throws NumberFormatException.
            commentAmount.setText(StringUtils.collapseNum(Integer.parseInt(topic.replies_count)));
            viewAmount.setText(StringUtils.collapseNum(Integer.parseInt(topic.views_count)));
            if (!StringUtils.isEmpty(topic.user.username)){
                author.setVisibility(View.VISIBLE);
                author.setText(topic.user.username);
            }else{
                author.setVisibility(View.GONE);
            }
            boardName.setText(topic.board.name);
            ts.setText(StringUtils.compTime(SystemUtils.getTime(Double.valueOf(topic.ts))));
            if (!StringUtils.isEmpty(topic.attachment_url)){
                thumb.setVisibility(View.VISIBLE);
                // A url that already carries an image-processing query is used as is; otherwise
                // the thumb view's resize suffix is appended.
                if (topic.attachment_url.contains("?x-oss-process=image")){
                    thumb.setImageURI(topic.attachment_url);
                }else{
                    thumb.setImageURI(topic.attachment_url+StringUtils.buildImageResize(thumb));

                }
            }else{
                thumb.setVisibility(View.GONE);
            }
            if (topic.user.avatar !=null){
                avatar.setVisibility(View.VISIBLE);
                avatar.setImageURI(topic.user.avatar.url, StringUtils.buildImageResize(avatar));
            }else{
                avatar.setVisibility(View.GONE);
            }

            String titleStr = topic.title;
            int titleSize = (int) DisplayMetricsTools.getTextWidth(title,titleStr);
            int titleLength = titleStr.length();
            int scrW;
            // This must run after the thumbnail visibility is set above. The available width is
            // the screen minus 153 dp when the thumbnail shows, and minus 30 dp when it is gone.
            if (thumb.getVisibility() == View.GONE){
                scrW = DisplayMetricsTools.getWidthPixels() - DisplayMetricsTools.dp2px(30);
            }else {
                scrW = DisplayMetricsTools.getWidthPixels() - DisplayMetricsTools.dp2px(153);
            }
            // titleCount is how many title characters go on the first line. For example, scrW 1000
            // and titleSize 50 give 20, so a 25-character title puts 20 characters in title and
            // the remaining 5 in desc.
            int titleCount = Math.round(scrW / titleSize);
            // A long title continues into desc at 16 dp, in the same color as title. A short title
            // leaves desc for the excerpt, at 12 dp and always gray.
            if (titleLength >= titleCount){
                title.setText(titleStr.substring(0, titleCount));
                desc.setText(titleStr.substring(titleCount, titleStr.length()));
                desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);

                if (isTopicRead){
                    desc.setTextColor(itemView.getResources().getColor(R.color.gray));
                    title.setTextColor(itemView.getResources().getColor(R.color.gray));
                }else{
                    desc.setTextColor(itemView.getResources().getColor(R.color.black));
                    title.setTextColor(itemView.getResources().getColor(R.color.black));
                }
            }else{
                title.setText(titleStr);
                desc.setText(topic.excerpt);
                desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                desc.setTextColor(itemView.getResources().getColor(R.color.gray));
                if (isTopicRead){
                    title.setTextColor(itemView.getResources().getColor(R.color.gray));
                }else{
                    title.setTextColor(itemView.getResources().getColor(R.color.black));
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), TopicDetailActivity.class);
                    intent.putExtra("intent_toolbar_titile", topic.board.name);
                    intent.putExtra("intent_topic_id", topic.id);
                    if(!StringUtils.isEmpty(topic.attachment_url)){
                        // The url passed to the detail screen gets this row's thumb resize suffix
                        // appended.
                        intent.putExtra("intent_topic_thumb", topic.attachment_url+StringUtils.buildImageResize(thumb));
                    }
                    itemView.getContext().startActivity(intent);
                    // Recording the topic makes selectIsTopicRead true on its next bind, so the
                    // row is then drawn gray.
                    TopicReadDatabase.addTopicRead(topic);
                    // 发布消息同步已读状态
                    EventBus.getDefault().post(new TopicReadEvent(topic));
                }
            });

            // The shared long-click listener finds the topic through these tags. The position is
            // only that of this bind, so the listener looks the row up in its list. They are only
            // set when a listener was given.
            if (longClickListener !=null){
                itemView.setTag(R.id.icc_tag_topic,topic);
                itemView.setTag(R.id.icc_tag_position,getAdapterPosition());
                itemView.setOnLongClickListener(longClickListener);
            }

            // topicType is fixed per instance, so every row of one adapter gets the same treatment
            // and the hidden views are never shown again.
            switch (topicType){
                case BOARD_TOPIC:
                    boardName.setVisibility(View.GONE);
                    topicTo.setVisibility(View.GONE);
                    break;
                case FEED_TOPIC:
                    break;
            }
        }
    }
}
