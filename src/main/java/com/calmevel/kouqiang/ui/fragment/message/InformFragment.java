/*
 * Shows one list that mixes a pending team-join row with merged notifications, and supports
 * pull-to-refresh and paging as the user scrolls. A full load clears dataList and calls
 * requestJoinMessage. Its response runs requestNotifications(null) whether it succeeded or not.
 * Each notification page appends rows, moves the afterId cursor forward and may fetch the next
 * page straight away. The loadMoreListener reads isLoadMore and uses afterId to page further. A
 * placeholder replaces the list when no rows arrive or a request fails.
 */
package com.calmevel.kouqiang.ui.fragment.message;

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
import com.calmevel.kouqiang.controller.NotifyComeEvent;
import com.calmevel.kouqiang.moretype.card.InformViewType;
import com.calmevel.kouqiang.moretype.card.JoinSpaceViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.JoinSpaceRequest;
import com.calmevel.kouqiang.network.request.NotificationRequest;
import com.calmevel.kouqiang.network.response.JoinSpaceResponse;
import com.calmevel.kouqiang.network.response.NotificationResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InformFragment extends BaseFragment {

    /**
     * Its colours are set in onCreateView, and its spinner is stopped at the end of every
     * notification response.
     */
    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * This one list instance is handed to the adapter. It holds a JoinSpaceResponse row,
     * MergeNotification rows and, while paging, a Footer row.
     */
    private List<Object> dataList;
    private MoreAdapter mAdapter;
    /**
     * Holds the id of the last raw notification from the latest page and is sent as the "after"
     * parameter for the next page. A null value asks for the newest notifications.
     */
    private String afterId;
    /**
     * Mirrors the server's meta.more flag. The scroll listener reads it through isHasMore to
     * decide whether paging may continue.
     */
    private boolean isLoadMore;
    private RecyclerView recyclerView;
    /**
     * Placeholder layout shown instead of the list when there is nothing to show or a request
     * fails.
     */
    private RelativeLayout no_notify;

    public InformFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_notification, container, false);
        no_notify = root.findViewById(R.id.notify_null_layout);
        refreshLayout = root.findViewById(R.id.fragment_notification_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        // The list is created here and passed to setData below, so every later loadData and clear
        // call acts on what the adapter displays.
        dataList = new CopyOnWriteArrayList<>();
        recyclerView = root.findViewById(R.id.fragment_notification_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(loadMoreListener);
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        // Each row class placed in dataList must be registered, because loadData asserts that
        // every element has a registered view type.
        mAdapter.register(NotificationResponse.MergeNotification.class, new InformViewType());
        mAdapter.register(JoinSpaceResponse.class,new JoinSpaceViewType());
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh hides the placeholder, empties the rows, resets the cursor to null and
                // re-enables paging. It then reloads in the same order as the first load: join row
                // first, then notifications.
                no_notify.setVisibility(View.GONE);
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                isLoadMore = true;
                afterId = null;
                requestJoinMessage();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the first load is started directly here.
        dataList.clear();
        isLoadMore = true;
        refreshLayout.setRefreshing(true);
        requestJoinMessage();
    }

    /**
     * Attached as the RecyclerView scroll listener. It shows a footer row and then asks for the
     * next page using afterId.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View view) {
            // The isShowFooter flag stops repeated scroll callbacks from adding more footers. A
            // footer is appended only when the list is non-empty and its last row is not already a
            // Footer.
            if (!isShowFooter) {
                isShowFooter = true;
                if (dataList.size() > 0 && (!(dataList.get(dataList.size() - 1) instanceof Footer))) {
                    Footer footer = new Footer();
                    loadData(footer);
                    // The notify call is posted to the view's queue instead of running inside the
                    // scroll callback, where RecyclerView rejects adapter changes.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadMore(View view) {
            // After a 500 ms delay it loads the page after afterId. It then clears isShowFooter so
            // that a later scroll can add a footer again.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestNotifications(afterId);
                    loadMoreListener.isShowFooter = false;
                }
            },500);
        }
    };

    /**
     * A List argument is added element by element, and anything else becomes a single row. Callers
     * must notify the adapter themselves.
     */
    private void loadData(Object o){
        if (o instanceof List) {
            dataList.addAll((List<?>) o);
        } else {
            dataList.add(o);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    /**
     * 参加战队申请(显示在通知中)
     */
    private void requestJoinMessage(){
        // Always requests page 1, with 10 items per page, because this screen only needs to know
        // whether pending join requests exist.
        JoinSpaceRequest request = new JoinSpaceRequest();
        request.addParams("page", "1");
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("join-space-request")
                .setRequest(request)
                .setListener(new KoalaTaskListener<JoinSpaceResponse>() {
                    @Override
                    protected void onResponse(JoinSpaceResponse result) {
                        if (result.respCode == 0){
                            if (result.requests != null && !result.requests.isEmpty()){
                                // The whole response object is added as one row, since
                                // JoinSpaceResponse (not its items) is the registered class.
                                // Nothing is added when the response fails or is empty.
                                loadData(result);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // Runs on every response, so notifications load even when the join request
                        // fails.
                        requestNotifications(null);
                    }
                })
                .build()
                .execute();
    }

    private void requestNotifications(String id) {
        NotificationRequest request = new NotificationRequest();
        // The "after" value is null for the first page. Each page asks for 30 notifications.
        request.addParams("after", id);
        request.addParams("count", "30");
        new RequestLogic.Builder()
                .setTaskId("notifications")
                .setRequest(request)
                .setListener(new KoalaTaskListener<NotificationResponse>() {
                    @Override
                    protected void onResponse(NotificationResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            if (result.notifications.isEmpty()){
                                // The placeholder is shown only when no rows exist at all, the
                                // join row included. An empty later page leaves the rows already
                                // shown in place.
                                if (dataList.isEmpty()){
                                    recyclerView.setVisibility(View.GONE);
                                    no_notify.setVisibility(View.VISIBLE);
                                }
                            }else {
                                // Only the first page stores the ts of its first notification.
                                if (id == null) PreferencesStore.getInstance().saveNotifyTs(result.notifications.get(0).ts);
                                no_notify.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // The cursor comes from the raw notifications before merge(), so
                                // merging rows does not change where the next page starts.
                                InformFragment.this.afterId = result.notifications.get(result.notifications.size() - 1).id;
                                loadData(result.merge());
                                // This fills the screen without scrolling. For example, with 1
                                // join row and 4 merged rows, the size is 5, which is less than
                                // 10, so the next page is requested at once. This repeats until
                                // there are 10 rows or more is false.
                                if (dataList.size()<10 && isLoadMore){
                                    requestNotifications(afterId);
                                }
                                EventBus.getDefault().post(new NotifyComeEvent(true));
                            }
                        }else {
                            // A failed response hides the list even when rows already exist, then
                            // shows the error for its code.
                            recyclerView.setVisibility(View.GONE);
                            no_notify.setVisibility(View.VISIBLE);
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Each response path removes the footer, refreshes the adapter and stops
                        // the spinner.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }
}
