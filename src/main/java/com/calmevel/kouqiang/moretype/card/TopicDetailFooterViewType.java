/*
 * Renders the footer row of a topic detail list: the reply and view counts, a strip of icons for
 * each reaction kind that has votes followed by a total or a prompt, and five tappable reaction
 * cells. Cells are highlighted for reactions the current user already made. The outer view type
 * holds the activity and the emoji listener, and the inner holder reads both when a cell is
 * tapped. bindData fills the counts, rebuilds the icon strip, then sizes and tags the cells with
 * the bound response. A tap reads that response back from the cell's tag and deletes or publishes
 * the reaction through the listener, or sends a signed-out user to registration.
 */
package com.calmevel.kouqiang.moretype.card;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.model.Reactions;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailEmojiClickListener;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.UnLoginUtils;
import com.calmevel.kouqiang.views.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailFooterViewType implements MoreViewType<TopicDetailResponse, TopicDetailFooterViewType.TopicDetailFooterViewHolder> {

    /**
     * Used only to start registration when a signed-out user taps a reaction.
     */
    private Activity activity;
    /**
     * May be null; then taps on reaction cells do nothing at all.
     */
    private TopicDetailEmojiClickListener listener;

    public TopicDetailFooterViewType(Activity activity, TopicDetailEmojiClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_topic_detail_footer;
    }

    @Override
    public TopicDetailFooterViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated against the parent so layout params apply, but not attached; the RecyclerView
        // attaches the row itself.
        View layout = inflater.inflate(getViewType(), parent, false);
        return new TopicDetailFooterViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(TopicDetailFooterViewHolder holder, TopicDetailResponse topicDetailResponse) {
        holder.bindData(topicDetailResponse);
    }


    class TopicDetailFooterViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private LinearLayout emjContainer;
        private LinearLayout emjSelectLayout;
        private MyTextView replyCount;
        private MyTextView readCount;

        /**
         * One listener serves all five cells. It maps the tapped view id to a reaction name and
         * reads the response that buildEmoji stored on that view, so the toggle acts on the data
         * of the latest bind.
         */
        View.OnClickListener emjClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicDetailResponse response = (TopicDetailResponse) v.getTag(R.id.icc_tag_topic_detail);
                switch (v.getId()) {
                    case R.id.topic_detail_footer_emoji_thumbup:
                        emjToggle("thumbsup",response);
                        break;
                    case R.id.topic_detail_footer_emoji_joy:
                        emjToggle("joy",response);
                        break;
                    case R.id.topic_detail_footer_emoji_scream:
                        emjToggle("scream",response);
                        break;
                    case R.id.topic_detail_footer_emoji_think:
                        emjToggle("thinking_face",response);
                        break;
                    case R.id.topic_detail_footer_emoji_thumbdown:
                        emjToggle("thumbsdown",response);
                        break;
                }
            }
        };

        TopicDetailFooterViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            emjContainer = itemView.findViewById(R.id.emoji_layout);
            replyCount = itemView.findViewById(R.id.reply_count);
            readCount = itemView.findViewById(R.id.read_count);
            emjSelectLayout = itemView.findViewById(R.id.emoji_select_layout);
        }

        void bindData(TopicDetailResponse response) {
            // Both counts are shortened by collapseNum before being formatted into the localized
            // templates.
            replyCount.setText(String.format(context.getString(R.string.comment), StringUtils.collapseNum(response.replies_count)));
            readCount.setText(String.format(context.getString(R.string.reviews), StringUtils.collapseNum(response.views_count)));
            addEmoji(response.reactions_count);
            buildEmoji(response);
        }

        /**
         * The order here must match the child order of emoji_select_layout, because buildEmoji
         * pairs child i with name i. The layout must have at most five children or get(i) throws.
         */
        private List<String> emojiStr(){
            List<String> list = new ArrayList<>();
            list.add("thumbsup");
            list.add("joy");
            list.add("scream");
            list.add("thinking_face");
            list.add("thumbsdown");

            return list;
        }


        private void buildEmoji(TopicDetailResponse response) {
            int margin = DisplayMetricsTools.dp2px(12);
            // Each cell gets a margin on both sides, so ten margins come out of the screen width
            // before it is split five ways. With a 1080 px screen and a 36 px margin that gives
            // (1080 - 360) / 5 = 144 px squares.
            int emojiSize = (DisplayMetricsTools.getWidthPixels() - margin*10) / 5;
            for (int i=0;i<emjSelectLayout.getChildCount();i++){
                FrameLayout layout = (FrameLayout) emjSelectLayout.getChildAt(i);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) layout.getLayoutParams();
                p.width = emojiSize;
                p.height = emojiSize;
                p.setMargins(margin,margin,margin,margin);
                // The response is stored per cell so the shared click listener can recover it
                // without holding a reference itself.
                layout.setTag(R.id.icc_tag_topic_detail,response);
                layout.setOnClickListener(emjClickListener);
                // A cell gets the selected background only when its reaction name is in
                // my_reactions. Otherwise the background is cleared, which also removes a
                // highlight left on a recycled holder.
                if (StringUtils.inStringArray(response.my_reactions,emojiStr().get(i))){
                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.widget_view_emoji_select_bg));
                }else{
                    layout.setBackgroundDrawable(null);                }
            }
        }

        private void addEmoji(Reactions react) {
            // Cleared first because views are added on every bind and the holder is reused.
            emjContainer.removeAllViews();
            emjContainer.setGravity(Gravity.CENTER_VERTICAL);
            // One params object is shared by every icon: 16 dp square with a 5 dp gap on the
            // right.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DisplayMetricsTools.dp2px(16),DisplayMetricsTools.dp2px(16));
            params.setMargins(0,0,DisplayMetricsTools.dp2px(5),0);

            // Icons follow a fixed order, one per reaction kind with a positive count, whatever
            // the size of that count.
            if (react.thumbsup>0){
                ImageView view = new ImageView(context);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_thumbsup));
                emjContainer.addView(view,params);
            }

            if (react.joy>0){
                ImageView view = new ImageView(context);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_joy));
                emjContainer.addView(view,params);
            }

            if (react.scream>0){
                ImageView view = new ImageView(context);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_scream));
                emjContainer.addView(view,params);

            }

            if (react.thinking_face >0){
                ImageView view = new ImageView(context);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_think));
                emjContainer.addView(view,params);
            }

            if (react.thumbsdown >0){
                ImageView view = new ImageView(context);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_thumbsdown));
                emjContainer.addView(view,params);
            }

            // For example, thumbsup 2 and joy 1 give two icons and a total of 3. With all counts
            // zero no icon is added, and the text asks how the user finds the topic instead.
            int total = react.joy + react.scream + react.thumbsup + react.thinking_face + react.thumbsdown;
            MyTextView textView = new MyTextView(context);
            textView.setTextSize(14);
            textView.setTextColor(context.getResources().getColor(R.color.main_tab_top));
            if (total >0){
                textView.setText(String.format(context.getString(R.string.react_count),total));
                emjContainer.addView(textView);
            }else{
                textView.setText(context.getString(R.string.how_this_topic));
                emjContainer.addView(textView);
            }
        }


        /**
         * Toggles by looking at the user's existing reactions in the response captured at bind
         * time, not at fresh server state.
         */
        void emjToggle(String action,TopicDetailResponse response) {
            if (listener != null) {
                // Without a session nothing is sent; the user sees a not-logged-in toast and is
                // taken to registration.
                if (PreferencesStore.getInstance().getSession() != null) {
                    // If the user already has this reaction it is deleted and the method returns
                    // early. Otherwise the loop falls through to publish, so repeated taps
                    // alternate.
                    for (String reaction : response.my_reactions) {
                        if (action.equals(reaction)) {
                            listener.emojiDeleteReaction(action);
                            return;
                        }
                    }
                    listener.emojiPublishReaction(action);
                } else {
                    ToastUtil.show(R.string.no_login);
                    UnLoginUtils.startRegister(activity);
                }
            }
        }
    }
}
