/*
 * Builds the popular topics feed from two chained requests. requestBanner resets dataList with the
 * banner response and a title row, and its onFinish then loads page 1 of recommended topics
 * through requestPopularDiscussed. Topic pages are appended to the same copy-on-write list that
 * backs the adapter. nextPage and isLoadMore track paging for the scroll listener, which adds a
 * footer and asks for the next page. Pull-to-refresh restarts the whole chain from the banner. The
 * banner view type follows the fragment's pause and resume, and a subscription redraws topics
 * reported as read while the view exists.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.moretype.card.BannerViewType;
import com.calmevel.kouqiang.moretype.card.HorizontalScrollViewType;
import com.calmevel.kouqiang.moretype.card.TopicBoardTitleViewType;
import com.calmevel.kouqiang.moretype.card.TopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BannerRequest;
import com.calmevel.kouqiang.network.request.TopicsRequest;
import com.calmevel.kouqiang.network.response.BannerResponse;
import com.calmevel.kouqiang.network.response.SpecialTopicsResponse;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.network.response.model.TopicBoardTitle;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RecommendFragment
 * <p>热门话题
 */
public class RecommendFragment extends BaseFragment {

    private KoalaSwipeRefreshLayout refreshLayout;
    private RecyclerView mRecyclerView;
    private MoreAdapter mAdapter;
    private List<Object> dataList;
    /**
     * Kept as a field so that onPause and onResume reach the same instance that is registered with
     * the adapter. It is null until onCreateView runs, which is why those methods check it.
     */
    private BannerViewType bannerViewType;
    /**
     * Next topics page to fetch. The first load always asks for page 1 directly and then leaves
     * this value at 2.
     */
    private int nextPage = 1;
    private boolean isLoadMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recommend, container, false);
        refreshLayout = root.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        mRecyclerView = root.findViewById(R.id.rv_recommend);
        dataList = new CopyOnWriteArrayList<Object>();
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(loadMoreListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        bannerViewType = new BannerViewType();
        // Four item classes are registered. The whole BannerResponse is drawn as one row by
        // bannerViewType.
        mAdapter.register(BannerResponse.class, bannerViewType);
        mAdapter.register(TopicBoardTitle.class, new TopicBoardTitleViewType());
        mAdapter.register(Topic.class, new TopicViewType("feed_topic", null));
        mAdapter.register(SpecialTopicsResponse.class, new HorizontalScrollViewType());
        mAdapter.setData(dataList);
        mRecyclerView.setAdapter(mAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging state goes back to page 1 and the chain restarts from the banner, which
                // ends by requesting page 1 of topics.
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                requestBanner();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The spinner stays on until the topics request ends. The banner request alone never stops
        // it.
        refreshLayout.setRefreshing(true);
        requestBanner();
        // Subscribed here and unsubscribed in onDestroyView, so read events are handled only while
        // the view exists.
        EventBus.getDefault().register(topicReadEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(topicReadEventSubscription);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the fragment lifecycle on to the banner view type so it can stop and restart its
        // own work. The call is skipped while no view has been created.
        if (bannerViewType != null) {
            bannerViewType.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerViewType != null) {
            bannerViewType.resume();
        }
    }

    /**
     * Appends every element of an ArrayList, or otherwise the object as one item. It then posts
     * notifyDataSetChanged to the RecyclerView, so the adapter refreshes on a later UI pass and
     * callers don't have to notify.
     */
    private void loadData(Object data) {
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void requestBanner() {
        // Banner request built with home as its argument and a count of ten, under task id
        // banners.
        BannerRequest request = new BannerRequest("home");
        request.addParams("count", "10");
        new RequestLogic.Builder().setTaskId("banners")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BannerResponse>() {
                    @Override
                    protected void onResponse(BannerResponse result) {
                        // The list is cleared on every banner response, success or not, so the
                        // banner is always the first item. The whole response is one item. An
                        // empty banner list adds nothing. The popular topics title row follows.
                        dataList.clear();
                        if (result.respCode == 0 && !result.banners.isEmpty()) {
                            loadData(result);
                        }
                        loadData(new TopicBoardTitle(getString(R.string.popular_discussed), "0"));
                    }

                    // Topics are requested from onFinish rather than onResponse, and always for
                    // page 1 whatever nextPage holds.
                    @Override
                    protected void onFinish() {
                        requestPopularDiscussed(1);
                    }
                })
                .build()
                .execute();
    }

    /**
     * Fetches one page of ten recommended topics. It serves both the first page after the banner
     * and every load-more page.
     */
    private void requestPopularDiscussed(int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "recommended");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");

        new RequestLogic.Builder().setTaskId("popular_discussed")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        if (result.respCode == 0) {
                            // Paging advances only on success. A failed page keeps its number and
                            // is requested again on the next load-more.
                            isLoadMore = result.meta.more;
                            nextPage++;
                            loadData(result.topics);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Footer removal and a full notify run after every response, whether it
                        // succeeded or failed.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        // The spinner is stopped in two places: 500 ms after this response and
                        // again in onFinish.
                        refreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 500);
                    }

                    @Override
                    protected void onFinish() {
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    /**
     * showFooter adds at most one Footer while isShowFooter is set. onLoadMore clears the flag
     * when it requests nextPage, which allows a new footer for the following page.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(final View v) {
            if (!isShowFooter) {
                isShowFooter = true;
                // No footer is added to an empty list or after a trailing Footer, but the flag
                // still stays set.
                if (dataList.size() > 0) {
                    Object object = dataList.get(dataList.size() - 1);
                    if (object instanceof Footer) return;

                    Footer footer = new Footer();
                    // loadData already posts a notify to the RecyclerView, and this posts another
                    // one to the scrolled view.
                    loadData(footer);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadMore(final View v) {
            // The request for nextPage is delayed by 500 ms. isShowFooter is cleared in the same
            // step.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPopularDiscussed(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    /**
     * Redraws each Topic row with the read topic's id through notifyItemChanged. The list itself
     * is not changed, and scanning continues past a match.
     */
    private Subscription<TopicReadEvent> topicReadEventSubscription = new Subscription<TopicReadEvent>() {
        @Override
        public void handleMessage(TopicReadEvent event) {
            String topicId = event.topic.id;
            for (Object item : dataList) {
                if (item instanceof Topic && ((Topic) item).id.equals(topicId)) {
                    int index = dataList.indexOf(item);
                    mAdapter.notifyItemChanged(index);
                }
            }
        }
    };

}
