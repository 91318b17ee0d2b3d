/*
 * Shows the boards page by page, each with a count of today's topics not yet seen. onCreateView
 * connects the adapter to dataList and sets up the scroll listener for paging and
 * swipe-to-refresh; onViewCreated starts the first request. Each response appends its boards,
 * recounts unread numbers from the stored read record, removes any loading footer and redraws. A
 * board-read event from the event bus runs the same recount. nextPage and isLoadMore hold the
 * paging state shared by the request callback, refresh and the scroll listener.
 */
package com.calmevel.kouqiang.ui.fragment.board;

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
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.moretype.card.BoardViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardsRequest;
import com.calmevel.kouqiang.network.response.BoardsResponse;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.BoardRead;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.ReadData;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.MyToolbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Boards tab: every board with the count of today's topics not yet seen on its board page.
 */
public class BoardFragment extends BaseFragment {

    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter mAdapter;
    /**
     * Copy-on-write list, so loops in countUnread and MoreTypeAsserts work on a snapshot while
     * items are added or removed.
     */
    private List<Object> dataList;
    /**
     * Page to request next; starts at 1 and advances only after a successful response.
     */
    private int nextPage = 1;
    /**
     * Copied from the server's meta.more and read by the scroll listener's isHasMore.
     */
    private boolean isLoadMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_board, container, false);
        initToolbar();
        dataList = new CopyOnWriteArrayList<>();
        refreshLayout = root.findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView recyclerView = root.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MoreAdapter();
        // The global view types supply the Footer row that showFooter adds.
        mAdapter.useGlobalViewType();
        // No click listener: a tap opens the board page.
        mAdapter.register(Board.class, new BoardViewType(null));
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared now, but the adapter is notified only when the response
                // arrives. isLoadMore goes back to true so paging works again after an earlier
                // load reached the end.
                dataList.clear();
                nextPage = 1;
                isLoadMore = true;
                requestBoards(nextPage);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(boardReadEventSubscription);
        // The spinner shows for the first load; every response turns it off, on success or
        // failure.
        refreshLayout.setRefreshing(true);
        requestBoards(nextPage);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The toolbar belongs to the activity, so it is set up again each time this tab shows.
        if (!hidden) {
            initToolbar();
        }
    }

    private void initToolbar() {
        // The host activity must be a HomeActivity; any other host fails this cast.
        MyToolbar toolbar = ((HomeActivity) getActivity()).getMyToolbar();
        toolbar.setConfig("title");
        toolbar.setTitle(R.string.r1_boards);
    }

    private void loadData(Object data) {
        // A page of boards arrives as an ArrayList and is appended whole; anything else, such as
        // the Footer, is added as one item.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        // Fails at once when an item has no registered view type, rather than later when its row
        // binds.
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    /**
     * today_unread = today's topics minus those the board page recorded as seen under "moreSpace".
     * The record starts afresh each day, and is created here when absent, so the board page can
     * write into it.
     */
    private void countUnread() {
        BoardRead boardRead = PreferencesStore.getInstance().getBoardRead();
        // ts holds epoch seconds, written below; a record from an earlier day is replaced with an
        // empty one.
        if (boardRead == null || !StringUtils.sameDate(Calendar.getInstance(), boardRead.ts)) {
            boardRead = new BoardRead();
            boardRead.ts = String.valueOf(System.currentTimeMillis() / 1000);
        }
        ReadData readData = boardRead.readDataList.get("moreSpace");
        if (readData == null) {
            readData = new ReadData();
            boardRead.readDataList.put("moreSpace", readData);
        }
        // Saved even when nothing changed, so the current day's record exists for the board page
        // to update.
        PreferencesStore.getInstance().saveBoardRead(boardRead);
        for (Object object : dataList) {
            if (object instanceof Board) {
                Board board = (Board) object;
                String read = readData.todayRead.get(board.id);
                // E.g. 12 topics today and "5" recorded as read give 7; a recorded count above
                // today's total gives 0.
                board.today_unread = Math.max(0, board.today_topics_count - (read == null ? 0 : Integer.parseInt(read)));
            }
        }
    }

    private void requestBoards(int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        // Up to 50 boards per page.
        request.addParams("per_page", "50");
        // The task id becomes the tag of the OkHttp request.
        new RequestLogic.Builder().setTaskId("board_list")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse result) {
                        if (result.respCode == 0) {
                            // Paging state changes only on success, so a failed page is asked for
                            // again the next time the list is scrolled to the end.
                            isLoadMore = result.meta.more;
                            nextPage++;
                            loadData(result.boards);
                            countUnread();
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // The footer is removed on both outcomes, so no loading row stays behind.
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
            // The base onScrolled calls this before setting isShowFooter itself, so the flag is
            // still false here and is set at this point.
            if (!isShowFooter) {
                isShowFooter = true;
                // No footer is added to an empty list or after an existing footer.
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)) {
                    loadData(new Footer());
                    // The notify is posted because this runs inside a scroll callback, where
                    // RecyclerView does not accept adapter changes.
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
            // Waits 500 ms so the footer row is visible before the request; clearing isShowFooter
            // afterwards lets a later scroll to the end trigger the next page.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestBoards(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    private Subscription<BoardReadEvent> boardReadEventSubscription = new Subscription<BoardReadEvent>() {
        @Override
        public void handleMessage(BoardReadEvent event) {
            // Recounts from the saved record and redraws whenever a board page reports topics
            // read.
            countUnread();
            mAdapter.notifyDataSetChanged();
        }
    };
}
