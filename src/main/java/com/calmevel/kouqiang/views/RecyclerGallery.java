/*
 * A horizontal RecyclerView with a pager snap helper, so each swipe settles on one banner. The
 * inner adapter and holders all read the shared banners list, which setData replaces wholesale. A
 * self-reposting runnable moves one page every SCROLL_INTERVAL ms, wrapping from the last banner
 * to the first. resume() schedules it and pause() removes it. Clicks go from each holder to the
 * listener, with the banner at the holder's adapter position.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.response.BannerResponse;
import com.calmevel.kouqiang.network.response.model.Banner;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner carousel: one page per banner (image and title), paged by swipe and, between resume()
 * and pause(), moved on automatically.
 */
public class RecyclerGallery extends RecyclerView {

    /**
     * Milliseconds, used both for the first delay in resume and for each re-post of the runnable.
     */
    private static final long SCROLL_INTERVAL = 3000;

    private final List<Banner> banners = new ArrayList<>();
    private OnBannerClickListener listener;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // With zero or one banner nothing moves, but the runnable still re-posts itself below,
            // so the loop keeps running until pause.
            if (banners.size() > 1) {
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                int current = manager.findFirstCompletelyVisibleItemPosition();
                // During a scroll no page may be completely visible (-1), so the partly visible
                // first page is used instead. With 3 banners and current 2, the target is (2+1)%3
                // = 0, back to the first.
                if (current < 0) {
                    current = manager.findFirstVisibleItemPosition();
                }
                smoothScrollToPosition((current + 1) % banners.size());
            }
            postDelayed(this, SCROLL_INTERVAL);
        }
    };

    public RecyclerGallery(Context context) {
        this(context, null);
    }

    public RecyclerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(new GalleryAdapter());
    }

    public void setListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is emptied and refilled in place, because the adapter reads this same list.
     * response.banners must not be null, since addAll throws on null.
     */
    public void setData(BannerResponse response) {
        banners.clear();
        banners.addAll(response.banners);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Starts the automatic paging.
     */
    public void resume() {
        // Removing first leaves at most one pending callback, so a second resume does not double
        // the paging rate.
        removeCallbacks(autoScroll);
        postDelayed(autoScroll, SCROLL_INTERVAL);
    }

    /**
     * Stops the automatic paging.
     */
    public void pause() {
        removeCallbacks(autoScroll);
    }

    public interface OnBannerClickListener {
        void onBannerClick(Banner banner);
    }

    private class GalleryAdapter extends Adapter<BannerHolder> {

        @Override
        public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BannerHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_view_gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BannerHolder holder, int position) {
            Banner banner = banners.get(position);
            // A banner without an image passes a null URI instead of reading a field of a missing
            // object.
            holder.image.setImageURI(banner.image != null ? banner.image.url : null);
            holder.title.setText(banner.title);
        }

        @Override
        public int getItemCount() {
            return banners.size();
        }
    }

    private class BannerHolder extends ViewHolder implements View.OnClickListener {

        private SimpleDraweeView image;
        private MyTextView title;

        BannerHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gallery_image);
            title = itemView.findViewById(R.id.gallery_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the holder is detached or the adapter is updating. Skipping
            // that case avoids reading banners at a stale index.
            int position = getAdapterPosition();
            if (listener != null && position != NO_POSITION) {
                listener.onBannerClick(banners.get(position));
            }
        }
    }
}
