/*
 * Lists users in one of two modes. One is search results for a typed keyword. The other, used when
 * the host activity's intent carries a topic id, is that topic's repliers, loaded at once and
 * again whenever the keyword is cleared. An empty searchText selects the replier mode for
 * load-more, and, together with a topic id, for refresh. Both request methods feed the same
 * dataList and paging fields, and every reset sets these back to page 1. A row click either hands
 * the user back to the mention flow or opens their profile, depending on the tag argument.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.content.Intent;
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
import com.calmevel.kouqiang.moretype.card.SearchUserViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.SearchUserRequest;
import com.calmevel.kouqiang.network.request.TopicRepliersRequest;
import com.calmevel.kouqiang.network.response.SearchUserResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseEvent;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.KeyBoardUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchUserFragment extends BaseFragment {
    private RecyclerView search_list;
    private List<Object> dataList;
    private MoreAdapter mAdapter;// 设置Adapter
    /**
     * Starts false, unlike the topic list, so no load-more happens until a response sets it from
     * the server's more flag.
     */
    private boolean isLoadMore;
    private int nextPage = 1;
    private RelativeLayout searchNullLayout;
    private String searchText;
    private String topicId;
    public static final String TAG = "tag";
    /**
     * Chooses what a row click does in listener.
     */
    private int tag;//区分不同的界面 @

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
            if (!isShowFooter) {
                isShowFooter = true;
                // Adds at most one footer per load-more round, and only to a non-empty list whose
                // last row isn't already a footer.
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
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The branch depends on searchText alone, so while no keyword is stored the
                    // next page of repliers is loaded. For example, after the first replier page
                    // nextPage is 2, and scrolling to the end asks for replier page 2.
                    if (StringUtils.isEmpty(searchText)) {//查询回复人
                        getTopicRepliers(topicId, nextPage);
                    } else {//查询人
                        requestUser(nextPage);
                    }
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the User back from the clicked view's tag under this key.
            User user = (User) view.getTag(R.id.icc_rv_click_id);
            // Each of the three mention sources posts the chosen user with that same source
            // constant and closes the host activity. Any other tag opens the user's profile and
            // keeps this screen open.
            if (tag == Constants.AT_FROM_PARENT_REPLY) {
                EventBus.getDefault().post(new AtChooseEvent(user, Constants.AT_FROM_PARENT_REPLY));
                getActivity().finish();
            } else if (tag == Constants.AT_FROM_CHILD_REPLY) {
                EventBus.getDefault().post(new AtChooseEvent(user, Constants.AT_FROM_CHILD_REPLY));
                getActivity().finish();
            } else if (tag == Constants.AT_FROM_TOPIC) {
                EventBus.getDefault().post(new AtChooseEvent(user, Constants.AT_FROM_TOPIC));
                getActivity().finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(getContext(), MyProfileActivity.class);
                intent.putExtra("intent_user", user);
                getContext().startActivity(intent);
            }
        }
    };


    /**
     * Packs tag into the arguments, where onCreateView reads it back. A fragment built with plain
     * new keeps tag at 0.
     */
    public static SearchUserFragment newInstance(int tag) {
        Bundle args = new Bundle();
        args.putInt(TAG, tag);
        SearchUserFragment searchUserFragment = new SearchUserFragment();
        searchUserFragment.setArguments(args);
        return searchUserFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_search_list, container, false);
        // getStringExtra returns null when the extra is absent, and a null topicId skips the
        // initial replier load below.
        topicId = getActivity().getIntent().getStringExtra("intent_topic_id");
        if (getArguments() != null) {
            tag = getArguments().getInt(TAG);
        }
        searchNullLayout = root.findViewById(R.id.search_null_layout);
        search_list = root.findViewById(R.id.search_list);
        refreshLayout = root.findViewById(R.id.search_refresh);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        dataList = new CopyOnWriteArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        search_list.setLayoutManager(layoutManager);

        // 注册Model类型和它的ViewHolder
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(User.class, new SearchUserViewType(listener));
        mAdapter.setData(dataList);

        search_list.setAdapter(mAdapter);
        // The same listener serves both modes. onLoadMore decides which request runs.
        search_list.addOnScrollListener(loadMoreListener);

        // The first replier page is requested as 1 directly. Its response moves nextPage from 1 to
        // 2.
        if (topicId != null) {//判断是不是@回复人
            refreshLayout.setRefreshing(true);
            getTopicRepliers(topicId, 1);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataList.clear();
                // Notifying right after the clear removes the old rows before the new page
                // arrives.
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                // Refresh reloads what the list holds, as load-more does: the repliers while no
                // keyword is typed on a topic's screen, otherwise the search results.
                if (topicId != null && StringUtils.isEmpty(searchText)) {
                    getTopicRepliers(topicId, nextPage);
                } else {
                    requestUser(nextPage);
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registered only while the view exists, because the handler touches views.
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
            if (StringUtils.isEmpty(event.text)) {
                // Without a topic id, an empty keyword only hides both views. The old results and
                // searchText stay.
                search_list.setVisibility(View.GONE);
                searchNullLayout.setVisibility(View.GONE);
                // Clearing the keyword drops its results and loads page 1 of the topic's repliers
                // again.
                if (!StringUtils.isEmpty(topicId)) {//判断是不是@回复人
                    // With searchText cleared, later load-more and refresh calls go to the replier
                    // requests.
                    searchText = null;
                    dataList.clear();
                    mAdapter.notifyDataSetChanged();
                    nextPage = 1;
                    isLoadMore = true;
                    refreshLayout.setRefreshing(true);
                    getTopicRepliers(topicId, 1);
                }
            } else {
                // A new keyword always restarts from page 1 of the user search, even on a topic's
                // screen.
                searchText = event.text;
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                refreshLayout.setRefreshing(true);
                requestUser(nextPage);
            }
        }
    };

    private void loadData(Object data) {
        // An ArrayList is appended item by item. Any other object, such as a Footer, becomes a
        // single row.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Requests 10 users per page matching searchText, under a fixed task id. nextPage advances
     * only when a page brings users.
     */
    private void requestUser(int page) {
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value", searchText);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("search_user")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    @Override
                    protected void onResponse(SearchUserResponse result) {
                        if (result.respCode == 0) {
                            if (result.users.size() > 0) {
                                search_list.setVisibility(View.VISIBLE);
                                searchNullLayout.setVisibility(View.GONE);
                                isLoadMore = result.meta.more;
                                nextPage++;
                                loadData(result.users);
                            } else {
                                // An empty page hides the list and shows the empty-state layout. A
                                // non-zero respCode changes nothing on screen and, unlike the
                                // topic search, shows no error.
                                search_list.setVisibility(View.GONE);
                                searchNullLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Runs on every outcome: it hands the list to removeFooter and stops the
                        // spinner.
                        loadMoreListener.removeFooter(dataList);
                        refreshLayout.setRefreshing(false);

                    }
                }).build().execute();
    }

    /**
     * Loads 30 repliers per page for the given topic, under a task id that includes the topic id.
     * The parameter shadows the field, so callers pass the topic explicitly.
     */
    private void getTopicRepliers(String topicId, int page) {
        TopicRepliersRequest request = new TopicRepliersRequest(topicId);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "30");
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("repliers-" + topicId)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    @Override
                    protected void onResponse(SearchUserResponse result) {
                        if (result.respCode == 0) {
                            // An empty or failed page changes no visibility. If a cleared keyword
                            // already hid the list, a topic without repliers leaves both views
                            // hidden.
                            if (result.users.size() > 0) {
                                search_list.setVisibility(View.VISIBLE);
                                searchNullLayout.setVisibility(View.GONE);
                                isLoadMore = result.meta.more;
                                // Shared with the search mode, which is why refresh and keyword
                                // events reset it to 1 before switching modes.
                                nextPage++;
                                loadData(result.users);
                            }
                        }
                        // Runs on every response, so the footer goes and the spinner stops
                        // whatever the outcome.
                        loadMoreListener.removeFooter(dataList);
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }

}
