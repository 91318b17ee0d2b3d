/*
 * Shows a full-width, 16:9 banner carousel from a BannerResponse and opens a topic, board or web
 * page when a banner is tapped. The type keeps the last holder it created, so the page can forward
 * its visibility changes through resume and pause to that holder's RecyclerGallery. The carousel
 * data is pushed into the gallery on each bind, and the click routing is fixed once when the
 * holder is constructed.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.BannerResponse;
import com.calmevel.kouqiang.network.response.model.Banner;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.views.RecyclerGallery;

public class BannerViewType implements MoreViewType<BannerResponse, BannerViewType.BannerViewHolder> {

    /**
     * Null until onCreateViewHolder first runs, which is why resume and pause check it; each new
     * holder replaces the previous one here.
     */
    private BannerViewHolder holder;

    @Override
    public int getViewType() {
        // The layout resource id doubles as the view type id, so each card layout gives a distinct
        // type.
        return R.layout.item_view_banner;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        holder = new BannerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, BannerResponse model) {
        holder.bindData(model);
    }

    /**
     * 页面可见时调用,必须要调用
     */
    public void resume() {
        if (holder != null) {
            holder.resume();
        }
    }

    /**
     * 页面不可见时调用,必须要调用
     */
    public void pause() {
        if (holder != null) {
            holder.pause();
        }
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {

        private RecyclerGallery bannerGallery;

        public void resume() {
            if (bannerGallery != null) {
                bannerGallery.resume();
            }
        }

        public void pause() {
            if (bannerGallery != null) {
                bannerGallery.pause();
            }
        }


        /**
         * Field initializers run right after super(itemView) returns, so this listener already
         * exists when the constructor body hands it to the gallery.
         */
        RecyclerGallery.OnBannerClickListener listener = new RecyclerGallery.OnBannerClickListener() {

            @Override
            public void onBannerClick(Banner banner) {
                // Matching is exact and case-sensitive; each branch sends the banner title as the
                // toolbar title plus an id or a URL, and any other type value does nothing.
                switch (banner.jumpable.type) {
                    case "Topic":
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", banner.title);
                        intent.putExtra("intent_topic_id", banner.jumpable.id);
                        itemView.getContext().startActivity(intent);
                        break;
                    case "Board":
                        Intent boardIntent = new Intent();
                        boardIntent.setClass(itemView.getContext(), BoardContentActivity.class);
                        boardIntent.putExtra("intent_toolbar_titile", banner.title);
                        boardIntent.putExtra("intent_board_id", banner.jumpable.id);
                        itemView.getContext().startActivity(boardIntent);
                        break;
                    case "WebPage":
                        Intent webIntent = new Intent();
                        webIntent.setClass(itemView.getContext(), WebViewActivity.class);
                        webIntent.putExtra("intent_toolbar_titile", banner.title);
                        webIntent.putExtra("intent_web_url", banner.jumpable.url);
                        itemView.getContext().startActivity(webIntent);
                        break;
                }
            }
        };


        BannerViewHolder(View itemView) {
            super(itemView);
            bannerGallery = itemView.findViewById(R.id.banner_item_banner);
            bannerGallery.setListener(listener);
            // These are the same params object the item view holds, so changing its fields resizes
            // the item at its next layout.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // 设置宽高比为16:9
            params.width = DisplayMetricsTools.getWidthPixels();
            // Integer arithmetic truncates, for example a 1080-pixel width gives 1080 * 9 / 16 =
            // 607 pixels of height.
            params.height = params.width * 9 / 16;
        }

        void bindData(BannerResponse model) {
            bannerGallery.setData(model);
        }
    }
}
