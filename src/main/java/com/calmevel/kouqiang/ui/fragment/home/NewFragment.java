/*
 * Shows a paged feed of the latest topics in a pull-to-refresh list. requestLatest fetches one
 * page of ten topics. Its response appends the topics to dataList, which backs the adapter,
 * advances nextPage, records whether more pages exist and stops the refresh spinner. A refresh
 * empties the list and restarts from page 1, while the scroll listener adds a footer and later
 * fetches nextPage. Two event bus subscriptions, live between onViewCreated and onDestroyView,
 * remove deleted topics and redraw read ones.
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
import com.calmevel.kouqiang.moretype.card.TopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.TopicsRequest;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicDeleteEvent;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewFragment extends BaseFragment {

    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter mAdapter;
    /**
     * The list is created as a copy-on-write list, so the subscriptions can remove items or look
     * them up while iterating without a ConcurrentModificationException.
     */
    private List<Object> dataList;

    /**
     * Page number sent with the next request. It starts at 1 and goes up by one after each
     * successful response, so after pages 1 and 2 have loaded it is 3.
     */
    private int nextPage = 1;
    /**
     * Whether the server reported more pages. The scroll listener reads it through isHasMore.
     */
    private boolean isLoadMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new, container, false);
        dataList = new CopyOnWriteArrayList<Object>();
        refreshLayout = root.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        RecyclerView mRecyclerView = root.findViewById(R.id.rv_new);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(Topic.class, new TopicViewType("feed_topic", null));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(dataList);

        mRecyclerView.addOnScrollListener(loadMoreListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the request means the adapter shows no old rows
                // while page 1 is being fetched again.
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                // Set to true so that loading more stays possible until the response replaces it
                // with meta.more.
                isLoadMore = true;
                requestLatest(nextPage);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Both subscriptions are registered here and unregistered in onDestroyView, so events
        // reach this fragment only while its view exists.
        EventBus.getDefault().register(deleteEventSubscription);
        EventBus.getDefault().register(topicReadEventSubscription);
        // The spinner is shown for the first load, and the response handler turns it off.
        refreshLayout.setRefreshing(true);
        requestLatest(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(deleteEventSubscription);
        EventBus.getDefault().unregister(topicReadEventSubscription);
    }

    /**
     * Appends every element when given an ArrayList, such as a page of topics, and otherwise adds
     * the object as one item, such as a Footer. It does not notify the adapter, so callers must do
     * that.
     */
    private void loadData(Object data) {
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    /**
     * Builds a request under task id home_latest for ten topics of type latest on the given page.
     * All state changes happen in the response handler.
     */
    private void requestLatest(int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "latest");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");

        new RequestLogic.Builder().setTaskId("home_latest")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        if (result.respCode == 0) {
                            //获取最新的数据
                            if (!result.topics.isEmpty() && nextPage == 1) {
                                // This block runs only for a non-empty page 1, checked before
                                // nextPage is incremented, so later pages never touch the stored
                                // timestamp.
                                String newTs = result.topics.get(0).ts;
                                String oldTs = PreferencesStore.getInstance().getTopicTs();
                                // Timestamps are compared as doubles. For example, a stored 1500.0
                                // and a first topic at 1600.5 post NewTopicEvent, while an equal
                                // value posts nothing. The new value is saved in both cases.
                                if (Double.parseDouble(newTs) > Double.parseDouble(oldTs)) {
                                    EventBus.getDefault().post(new NewTopicEvent());
                                }
                                PreferencesStore.getInstance().saveTopicTs(newTs);
                            }

                            // Paging state changes only on success, so after a failed request the
                            // same page is asked for again the next time.
                            isLoadMore = result.meta.more;
                            nextPage++;
                            loadData(result.topics);

                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }

                        // Footer removal, the full notify and stopping the spinner run after
                        // success and error alike.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    /**
     * showFooter sets isShowFooter, and onLoadMore clears it once the next request has been sent.
     * As a result at most one footer is added for each load.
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
                // stays set in both cases.
                if (dataList.size() > 0) {
                    Object object = dataList.get(dataList.size() - 1);
                    if (object instanceof Footer) return;

                    Footer footer = new Footer();
                    loadData(footer);
                    // The notify is posted to the view so that it runs after the current scroll
                    // callback instead of inside it.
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
            // The fetch of nextPage starts 500 ms later. isShowFooter is reset in the same step,
            // so the following page can show its own footer.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLatest(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    /**
     * Removes the first Topic whose id matches the deleted id and notifies only that position.
     * Rows that are not topics, such as a footer, are skipped. The removal inside the for-each is
     * allowed because the copy-on-write iterator walks a snapshot.
     */
    Subscription<TopicDeleteEvent> deleteEventSubscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String topicId = event.topicId;
            for (Object item : dataList) {
                if (!(item instanceof Topic)) continue;
                int index = dataList.indexOf(item);
                if (((Topic) item).id.equals(topicId)) {
                    dataList.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    break;
                }
            }
        }
    };

    /**
     * Redraws each Topic row whose id matches the read topic without changing the list. Unlike
     * deletion, it keeps scanning after a match.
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
