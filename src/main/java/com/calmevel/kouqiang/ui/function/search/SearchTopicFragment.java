/*
 * Shows paged topic results for the current search keyword. A keyword event resets the list and
 * requests page 1. Each response with topics appends them and advances nextPage. While the server
 * reports more, the scroll listener appends a footer row and then asks for nextPage.
 * Pull-to-refresh repeats the same reset for the stored keyword. dataList is the adapter's backing
 * list, so every change to it is followed by a notify call.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.controller.SearchEditEvent;
import com.calmevel.kouqiang.moretype.card.SearchTopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.SearchTopicRequest;
import com.calmevel.kouqiang.network.response.SearchTopicResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.SearchTopic;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.KeyBoardUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchTopicFragment extends BaseFragment {
    private RelativeLayout searchNullLayout;
    private RecyclerView search_list;
    private List<Object> dataList;
    private MoreAdapter mAdapter;// 设置Adapter
    /**
     * Starts true. After each non-empty page it takes the server's more flag, and once it is false
     * the scroll listener stops asking for pages.
     */
    private boolean isLoadMore = true;

    /**
     * The page that load-more asks for next. It advances only when a response brings topics, so
     * after pages 1 and 2 have loaded it holds 3.
     */
    private int nextPage = 1;
    private String searchText;
    private KoalaSwipeRefreshLayout refreshLayout;

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void doOnScrollStateChanged() {
            KeyBoardUtils.hideKeyboard(search_list);
        }

        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            // isShowFooter is reset only after the next page has been requested, so each load-more
            // round adds at most one footer. A footer is never added to an empty list or after an
            // existing footer.
            if (!isShowFooter) {
                isShowFooter = true;
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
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
        public void onLoadMore(View v) {
            // Waits 500 ms before requesting, then clears isShowFooter so that a later scroll can
            // add a footer again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestTopic(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_search_list, container, false);
        searchNullLayout = root.findViewById(R.id.search_null_layout);
        search_list = root.findViewById(R.id.search_list);
        refreshLayout = root.findViewById(R.id.search_refresh);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        // Copy-on-write: iterators read a snapshot, so changes made while the adapter is iterating
        // don't throw ConcurrentModificationException.
        dataList = new CopyOnWriteArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        search_list.setLayoutManager(layoutManager);

        // 注册Model类型和它的ViewHolder
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        // Only SearchTopic is registered here. loadData passes the whole list to
        // MoreTypeAsserts.assertAllRegistered after each append.
        mAdapter.register(SearchTopic.class, new SearchTopicViewType());
        mAdapter.setData(dataList);

        search_list.setAdapter(mAdapter);
        search_list.addOnScrollListener(loadMoreListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 with whatever keyword was last stored in
                // searchText.
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                isLoadMore = true;
                nextPage = 1;
                requestTopic(nextPage);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The subscription touches this fragment's views, so it is registered only between
        // onViewCreated and onDestroyView.
        EventBus.getDefault().register(searchEditEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(searchEditEventSubscription);
    }

    Subscription<SearchEditEvent> searchEditEventSubscription = new Subscription<SearchEditEvent>() {
        @Override
        public void handleMessage(SearchEditEvent event) {
            // An empty keyword hides both the list and the empty-state layout but keeps searchText
            // and dataList. A later refresh or load-more still uses the old keyword.
            if (StringUtils.isEmpty(event.text)) {
                search_list.setVisibility(View.GONE);
                searchNullLayout.setVisibility(View.GONE);
            } else {
                searchText = event.text;
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                refreshLayout.setRefreshing(true);
                requestTopic(nextPage);
            }
        }
    };

    private void loadData(Object data) {
        // An ArrayList is appended item by item. Any other object, such as a Footer or a list of
        // another class, becomes a single row.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for one page of 10 topics matching searchText. nextPage moves on in the response, not
     * here, so it always names the last page that loaded, plus one.
     */
    private void requestTopic(int page) {
        SearchTopicRequest request = new SearchTopicRequest();
        request.addParams("value", searchText);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("search_topic")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchTopicResponse>() {
                    @Override
                    protected void onResponse(SearchTopicResponse result) {
                        if (result.respCode == 0) {
                            // An empty page hides the list and shows the empty-state layout, even
                            // on a later page. It leaves isLoadMore and nextPage as they were.
                            if (result.topics.size() > 0) {
                                search_list.setVisibility(View.VISIBLE);
                                searchNullLayout.setVisibility(View.GONE);
                                isLoadMore = result.meta.more;
                                nextPage++;
                                loadData(result.topics);
                            } else {
                                search_list.setVisibility(View.GONE);
                                searchNullLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On a non-zero respCode only the error is shown. The list, its views
                            // and the paging state stay unchanged.
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Runs on every path (success, empty or error): it hands the list to
                        // removeFooter and stops the spinner.
                        loadMoreListener.removeFooter(dataList);
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }

}
