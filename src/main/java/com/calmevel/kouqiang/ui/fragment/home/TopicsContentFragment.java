/*
 * Shows the "popular_discussed" topics as a paged list, ten per request, in a RecyclerView whose
 * adapter reads dataList directly. onViewCreated and a pull-to-refresh both clear the list, reset
 * paging to page 1 and call requestPopularDiscussed. Each successful response appends its topics,
 * advances nextPage and copies result.meta.more into isLoadMore; every response then drops any
 * footer row and stops the spinner. Scrolling drives loadMoreListener, which appends a Footer row
 * and, half a second later, requests nextPage. A TopicReadEvent subscription, held from
 * onViewCreated to onDestroyView, redraws the rows of the topic it names.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopicsContentFragment extends BaseFragment {
    private MoreAdapter mAdapter;
    /**
     * Backing list handed to the adapter by setData, so each change here must be followed by a
     * notify call. It is copy-on-write, so the for-each in the event handler walks a snapshot.
     */
    private List<Object> dataList;
    /**
     * Page number the next request asks for; reset to 1 on each reload and advanced only after a
     * successful response.
     */
    private int nextPage = 1;
    private LinearLayoutManager mLayoutManager;
    /**
     * Answer given to isHasMore. It is set true on each reload so paging is allowed, then replaced
     * by the server's meta.more after every successful page.
     */
    private boolean isLoadMore;
    private KoalaSwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recommend, container, false);
        refreshLayout = root.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        RecyclerView mRecyclerView = root.findViewById(R.id.rv_recommend);
        dataList = new CopyOnWriteArrayList<>();
        //配置RecyclerView并加入Item类型
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(Topic.class, new TopicViewType("feed_topic", null));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(dataList);
        //加载更多的监听器
        mRecyclerView.addOnScrollListener(loadMoreListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新
                dataList.clear();
                // Notified straight away so the emptied list is shown while the new first page is
                // loading.
                mAdapter.notifyDataSetChanged();
                isLoadMore = true;
                nextPage = 1;
                requestPopularDiscussed(nextPage);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(topicReadEventSubscription);
        //第一次从服务器加载数据，并显示刷新控件
        dataList.clear();
        isLoadMore = true;
        nextPage = 1;
        // The spinner is switched on by hand because this first load is not started by a swipe;
        // onResponse switches it off.
        refreshLayout.setRefreshing(true);
        requestPopularDiscussed(nextPage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(topicReadEventSubscription);
    }

    /**
     * 加载数据
     * 根据数据类型添加到集合中
     * 判断Item类型是否正确
     */
    private void loadData(Object data) {
        // Only an ArrayList is spread into separate rows; any other value, such as a Footer,
        // becomes a single row.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    private void requestPopularDiscussed(int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "popular_discussed");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        // The task id carries the page, e.g. "popular_discussed page2" for the second page.
        new RequestLogic.Builder().setTaskId("popular_discussed page" + page).setRequest(request).setListener(new KoalaTaskListener<TopicsResponse>() {
            @Override
            protected void onResponse(TopicsResponse result) {
                if (result.respCode == 0) {
                    // nextPage moves on only here, so after a failed response the next load-more
                    // asks for the same page again. E.g. page 1 succeeds and nextPage becomes 2.
                    isLoadMore = result.meta.more;
                    nextPage++;
                    loadData(result.topics);
                }
                //移除加载更多
                loadMoreListener.removeFooter(dataList);
                //刷新UI，并关闭刷新控件
                mAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    //加载更多
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            //判断是否属于下页浏览状态
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            //判断是否尚未显示加载状态，然后开始加载状态
            if (!isShowFooter) {
                isShowFooter = true;
                // isShowFooter blocks repeat calls while one load is pending, and the footer is
                // added only to a non-empty list whose last row is not already a Footer.
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    loadData(footer);
                    // The notify is posted to the view's queue instead of being called inside the
                    // scroll callback.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            // 监听到状态处于显示加载更多，更新UI
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadMore(View v) {
            //加载更多
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPopularDiscussed(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };
    private Subscription<TopicReadEvent> topicReadEventSubscription = new Subscription<TopicReadEvent>() {
        @Override
        public void handleMessage(TopicReadEvent event) {
            String topicId = event.topic.id;
            for (Object o : dataList) {
                if (o instanceof Topic) {
                    // Every Topic row with the read topic's id is redrawn; indexOf gives the
                    // position of the first equal element.
                    if (((Topic) o).id.equals(topicId)) {
                        int index = dataList.indexOf(o);
                        mAdapter.notifyItemChanged(index);
                    }
                }
            }
        }
    };
}
