package com.calmevel.kouqiang.moretype.more;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.network.response.model.Footer;

import java.util.List;

/**
 * Scroll listener for paged lists: when the last item shows, more can be loaded and no footer is
 * shown, it calls showFooter and then onLoadMore once (with the RecyclerView). Subclasses clear
 * isShowFooter once the next page is requested.
 */
public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {

    public boolean isShowFooter;

    public abstract boolean isHasMore();

    public abstract void showFooter(View v);

    public abstract void onLoadMore(View v);

    public void doOnScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    public void doOnScrollStateChanged() {
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        doOnScrollStateChanged();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        doOnScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (isShowFooter || !(manager instanceof LinearLayoutManager) || !isHasMore()) return;
        int count = manager.getItemCount();
        if (count > 0 && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == count - 1) {
            showFooter(recyclerView);
            isShowFooter = true;
            onLoadMore(recyclerView);
        }
    }

    /**
     * Removes every Footer from the list; the caller notifies the adapter.
     */
    public void removeFooter(List<?> data) {
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i) instanceof Footer) {
                data.remove(i);
            }
        }
    }
}
