/*
 * Lets the user choose a board for a topic and then publishes the topic. Boards load 50 per page
 * into a RecyclerView backed by dataList. Pull-to-refresh restarts at page 1, and a scroll
 * listener fetches nextPage behind a temporary Footer item. The topic to send arrives as a
 * TopicDetailResponse extra, and its board field doubles as the current selection: requestPage may
 * preselect a board, a tap replaces it, and commit reads it. commit uploads any local images
 * listed in the intent before publishNewPost sends the request. On success the draft named in the
 * intent is deleted and the result is broadcast.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.TopicBoardViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.ExecuteHelper;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardsRequest;
import com.calmevel.kouqiang.network.request.PublishTopicRequest;
import com.calmevel.kouqiang.network.response.BoardsResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.persistence.TopicDatabase;
import com.calmevel.kouqiang.persistence.TopicReadDatabase;
import com.calmevel.kouqiang.ui.fragment.me.DraftUpdateEvent;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.STSUtils;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.LoadingDialog;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopicBoardSelectActivity extends BaseActivity {

    private KoalaSwipeRefreshLayout refreshLayout;
    private MoreAdapter mAdapter;
    /**
     * Local image paths from the intent that commit uploads before posting. The list must be
     * non-null because commit reads its size.
     */
    private List<String> images;
    /**
     * Copy-on-write list, so iterating it (selectClick, the adapter) sees a stable snapshot while
     * pages and the footer are added or removed.
     */
    private List<Object> dataList;
    /**
     * Next page to request. It starts at 1 and advances only when a page returns at least one
     * board, so an empty or failed page is requested again on the next load-more.
     */
    private int nextPage = 1;
    /**
     * Board to preselect, from 'intent_board_id'. When empty, requestPage picks the first board of
     * the first page.
     */
    private String boardId;
    /**
     * Draft to delete after a successful publish; empty means no draft is removed.
     */
    private String draftId;
    private LoadingDialog loadingDialog;
    /**
     * Topic to publish. Its board field holds the current selection and is read by commit,
     * requestPage and the refresh listener, so board must not be null.
     */
    private TopicDetailResponse response;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that MainApplication.clearActivities, which runs after a successful
        // publish, can close this screen.
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_topic_board);
        boardId = getIntent().getStringExtra("intent_board_id");
        images = (List<String>) getIntent().getSerializableExtra("intent_publish_image");
        response = (TopicDetailResponse) getIntent().getSerializableExtra("intent_publish_data");
        draftId = getIntent().getStringExtra("intent_draft");
        loadingDialog = new LoadingDialog(this);
        dataList = new CopyOnWriteArrayList<>();
        SoleToolbar soleToolbar = findViewById(R.id.toolbar);

        soleToolbar.setTitle(R.string.select_board);
        soleToolbar.setNavigationIcon(R.mipmap.icon_back);
        soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setMenu(soleToolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                commit();
                return false;
            }
        });
        refreshLayout = findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(Board.class, new TopicBoardViewType(selectClick));
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        // Shows the spinner for the first page; requestPage turns it off when any response
        // arrives.
        refreshLayout.setRefreshing(true);
        requestPage(nextPage);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh starts over: the list is emptied and the selection id is cleared so
                // requestPage can preselect again. Paging then restarts at page 1 with load-more
                // re-enabled.
                dataList.clear();
                mAdapter.notifyDataSetChanged();

                response.board.id = "";

                isLoadMore = true;
                nextPage = 1;
                requestPage(nextPage);
            }
        });
    }

    /**
     * Appends a whole page when given an ArrayList, or otherwise a single item such as a Footer,
     * then refreshes the adapter.
     */
    private void loadData(Object object) {
        if (object instanceof ArrayList) {
            dataList.addAll((Collection) object);
        } else {
            dataList.add(object);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A board must be selected first. Without images the topic is posted directly. Otherwise each
     * image is uploaded in order on a background thread, and then the post is sent from that same
     * thread. A failed upload shows an error and nothing is posted.
     */
    private void commit() {
        if (StringUtils.isEmpty(response.board.id)) {
            ToastUtil.show(R.string.board_empty);
            return;
        }
        if (images.size() == 0) {
            publishNewPost(response);
        } else {
            loadingDialog.show();
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    // One-element array so the anonymous listener can set a flag that the loop
                    // reads. The flag is checked after each upload call, so a reported failure
                    // stops the loop before the next image and before posting.
                    final boolean[] failed = new boolean[1];
                    for (String img : images) {
                        STSUtils.uploadSyncMethod("topic", img, new STSUtils.STSListener() {
                            @Override
                            public void failure() {
                                failed[0] = true;
                                loadingDialog.dismiss();
                                ErrorInfo.showError("NETWORK_ERROR");
                            }
                        });
                        if (failed[0]) {
                            return;
                        }
                    }
                    // Reached only when no upload reported a failure; the post is sent from this
                    // background thread.
                    publishNewPost(response);
                }
            });
        }
    }

    /**
     * Whether more pages exist, taken from the last response's meta.more. It is false until the
     * first page arrives and is set back to true on refresh.
     */
    private boolean isLoadMore;

    /**
     * Board tap: the tapped Board comes from the view tag and becomes response.board. Each loaded
     * board gets select=true only if its id equals the tapped one, which clears the previous
     * highlight. Footer items are skipped.
     */
    private View.OnClickListener selectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Board board = (Board) v.getTag(R.id.icc_tag_board);
            response.board = board;

            for (Object object : dataList) {
                if (object instanceof Board) {
                    Board cBoard = ((Board) object);
                    cBoard.select = cBoard.id.equals(board.id);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Sends the title, body and attachment fields to the selected board. On respCode 0 it records
     * the topic as read, deletes the source draft (posting DraftUpdateEvent), calls
     * clearActivities, stores the returned ts and posts PublishTopicSuccessEvent. Any other code
     * shows the server's error. The loading dialog is dismissed in both cases.
     */
    private void publishNewPost(TopicDetailResponse response) {
        PublishTopicRequest request = new PublishTopicRequest(response.board.id);
        request.addParams("title", response.title);
        request.addParams("body", response.body);
        request.addParams("attachment_url", response.attachment_url);
        request.addParams("attachment_type", response.attachment_type);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("publish_new_post")
                .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                    @Override
                    protected void onResponse(TopicDetailResponse result) {
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            TopicReadDatabase.addTopicRead(result.cloneTopic());
                            ToastUtil.show(R.string.publish_success);
                            if (!StringUtils.isEmpty(draftId)) {
                                TopicDatabase.removeDraft(draftId);
                                EventBus.getDefault().post(new DraftUpdateEvent());
                            }
                            MainApplication.clearActivities();
                            PreferencesStore.getInstance().saveTopicTs(result.ts);
                            EventBus.getDefault().post(new PublishTopicSuccessEvent(result));
                        } else {
                            loadingDialog.dismiss();
                            ErrorInfo.showError(result.respError.code);
                        }
                    }

                })
                .build().execute();
    }

    /**
     * Paging hooks: isHasMore lets loading continue only while the last response said more pages
     * exist.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View view) {
            // isShowFooter stops a second footer being added during one load. A footer is added
            // only when the list has items and does not already end with one.
            if (!isShowFooter) {
                isShowFooter = true;
                if (dataList.size() > 0 && !(dataList.get(dataList.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    loadData(footer);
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
            // Waits 500 ms, then fetches nextPage and clears isShowFooter so the next load can
            // show a footer again.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPage(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };


    /**
     * Fetches one page of 50 boards. On success it updates isLoadMore, advances nextPage and
     * appends the page if it is non-empty; on failure it shows the error. In both cases the footer
     * is removed and the refresh spinner stops.
     */
    private void requestPage(int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "50");
        new RequestLogic.Builder()
                .setTaskId("boards")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            if (!result.boards.isEmpty()) {
                                nextPage++;
                                // With no preset boardId, the first board of the first page becomes
                                // the selection; otherwise the board whose id matches boardId does.
                                if (StringUtils.isEmpty(boardId) && StringUtils.isEmpty(response.board.id)) {
                                    result.boards.get(0).select = true;
                                    response.board = result.boards.get(0);
                                } else {
                                    // When a board is already selected or boardId is set, each
                                    // page is scanned and a board whose id equals boardId becomes
                                    // the selection. A page with no match leaves response.board
                                    // unchanged.
                                    for (Board board : result.boards) {
                                        if (board.id.equals(boardId)) {
                                            board.select = true;
                                            response.board = board;
                                        }
                                    }
                                }
                                loadData(result.boards);
                            }
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        loadMoreListener.removeFooter(dataList);
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build().execute();
    }

}
