/*
 * Lists boards page by page so the user can move one topic into the board they tap. Pages of 50
 * are requested from the server and appended to dataList, the one list the adapter displays.
 * Scrolling to the end makes loadMoreListener add a Footer row and, 500 ms later, request
 * nextPage. Each response removes that footer and refreshes the adapter. Pull-to-refresh empties
 * the list and starts again at page 1. A board tap sends MoveTopicRequest with the topic id from
 * the intent and closes the screen on success.
 */
package com.calmevel.kouqiang.ui.fragment.board;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.BoardViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardsRequest;
import com.calmevel.kouqiang.network.request.MoveTopicRequest;
import com.calmevel.kouqiang.network.response.BoardsResponse;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves the topic of extra "intent_topic_id" to the board the user taps.
 */
public class TopicMoveActivity extends BaseActivity {

    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter mAdapter;
    /**
     * The same instance is given to the adapter, so clear and addAll here change what it shows
     * after notifyDataSetChanged; it holds Board rows plus at most one trailing Footer.
     */
    private List<Object> dataList;
    /**
     * 1-based and advanced only on a successful response, so a failed page is requested again on
     * the next load-more.
     */
    private int nextPage = 1;
    /**
     * Copied from the server's meta.more; loadMoreListener.isHasMore returns it to decide whether
     * a footer and another request are due.
     */
    private boolean isLoadMore;
    private String topicId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_move);
        topicId = getIntent().getStringExtra("intent_topic_id");
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.r1_move_to);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dataList = new CopyOnWriteArrayList<>();
        refreshLayout = findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        // Both the row and the move request use the board id that moveClick reads from the row's
        // tag.
        mAdapter.register(Board.class, new BoardViewType(moveClick));
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataList.clear();
                nextPage = 1;
                // Set true so paging can resume even if the previous last page had turned it off;
                // the response then overwrites it.
                isLoadMore = true;
                requestPage(nextPage);
            }
        });
        // setRefreshing(true) does not call the refresh listener, so the first page is requested
        // by hand right after.
        refreshLayout.setRefreshing(true);
        requestPage(nextPage);
    }

    private View.OnClickListener moveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MoveTopicRequest request = new MoveTopicRequest();
            request.addParams("topic_id", topicId);
            // The tapped board row is expected to carry its id as a String tag under
            // icc_rv_click_id.
            request.addParams("board_id", (String) v.getTag(R.id.icc_rv_click_id));
            new RequestLogic.Builder().setTaskId("move_topic")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            // respCode 0 is success. Any other code shows its error and keeps the
                            // screen open so another board can be tapped.
                            if (result.respCode == 0) {
                                ToastUtil.show(R.string.r1_move_success);
                                finish();
                            } else {
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    })
                    .build().execute();
        }
    };

    private void requestPage(int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        // Page 2 with per_page 50, for example, asks for boards 51 to 100.
        request.addParams("per_page", "50");
        new RequestLogic.Builder().setTaskId("move_boards")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse result) {
                        if (result.respCode == 0) {
                            // Example: page 1 returns 50 boards with more=true, so isLoadMore
                            // becomes true, nextPage goes from 1 to 2, and the list grows by 50.
                            isLoadMore = result.meta.more;
                            nextPage++;
                            dataList.addAll(result.boards);
                            MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Done in both branches, so after any response the loading footer is gone,
                        // the list is redrawn and the spinner stops.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build().execute();
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            // isShowFooter, kept by the listener, stops repeated scroll callbacks from adding a
            // second footer; onLoadMore clears it once the next request is sent.
            if (!isShowFooter) {
                isShowFooter = true;
                // An empty list gets no footer, and a list already ending in a Footer is left
                // alone.
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)) {
                    dataList.add(new Footer());
                    // The notify is posted because the adapter must not be notified from inside a
                    // RecyclerView scroll callback.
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
            // The request is delayed 500 ms so the footer is seen first. The flag is reset only
            // after the request starts, which lets the next scroll to the end add a footer again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPage(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };
}
