/*
 * Shows one board as a header item followed by its topics in latest-replied order, loaded ten per
 * page, with pull-to-refresh and loading on scroll. Loading is chained: requestBoardInfo adds the
 * board header and then always calls requestLatest for nextPage. On success, requestLatest
 * advances nextPage, copies the server's more flag into isLoadMore and appends the topics. All
 * items sit in one CopyOnWriteArrayList that MoreAdapter renders. EventBus subscriptions,
 * registered in onCreate and unregistered in onDestroy, update that list when a topic is deleted,
 * published or read elsewhere, and leaving the screen posts a BoardReadEvent.
 */
package com.calmevel.kouqiang.ui.fragment.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.BoardPageViewType;
import com.calmevel.kouqiang.moretype.card.TopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardInfoRequest;
import com.calmevel.kouqiang.network.request.BoardsIdTopicRequest;
import com.calmevel.kouqiang.network.response.BoardInfoResponse;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.BoardRead;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.ReadData;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.ui.fragment.home.TopicReadEvent;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishTopicSuccessEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicDeleteEvent;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.MyToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardContentActivity extends BaseActivity {
    private Board board;
    private KoalaSwipeRefreshLayout refreshLayout;
    private RecyclerView mRecyclerView;
    private List<Object> dataList;
    /**
     * Page number sent with the next topic request; it starts at 1, rises only after a successful
     * page and goes back to 1 on refresh.
     */
    private int nextPage = 1;
    /**
     * Answers the listener's isHasMore; it stays false until the first page arrives, so scrolling
     * cannot request a page before then.
     */
    private boolean isLoadMore;
    private MoreAdapter mAdapter;
    private MyToolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);
        // All three subscriptions are registered before any loading starts, and onDestroy must
        // unregister each one.
        EventBus.getDefault().register(topicReadEventSubscription);
        EventBus.getDefault().register(deleteEventSubscription);
        EventBus.getDefault().register(topicSuccessEventSubscription);
        // The board list passes the whole board under "intent_board".
        board = (Board) getIntent().getSerializableExtra("intent_board");
        if (board == null) {
            // Banners and special topics pass only the id; BoardInfoRequest fills the rest.
            board = new Board();
            board.id = getIntent().getStringExtra("intent_board_id");
            board.name = getIntent().getStringExtra("intent_toolbar_titile");
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        // The tab title starts hidden, and doOnScrolled shows it only once the board header is
        // scrolled out of view.
        toolbar.getTabTitle().setVisibility(View.GONE);
        toolbar.setTitle(board.name);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });
        // Opens publishing for this board; a successful publish comes back through
        // PublishTopicSuccessEvent, which puts the new topic at the top of this list.
        toolbar.setRightIcon(R.mipmap.icon_add, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intent_board_id", board.id);
                intent.setClass(BoardContentActivity.this, PublishBoardContentActivity.class);
                startActivity(intent);
            }
        });
        // Copy-on-write iterators walk a snapshot, so deleteEventSubscription can remove an item
        // inside its for-each loop without a ConcurrentModificationException.
        dataList = new CopyOnWriteArrayList<>();
        refreshLayout = findViewById(R.id.sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        mRecyclerView = findViewById(R.id.rv);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(Topic.class, new TopicViewType("board_topic", null));
        mAdapter.register(Board.class, new BoardPageViewType());
        mRecyclerView.setAdapter(mAdapter);
        // The adapter holds this same list object, so later changes to dataList only need notify
        // calls, not another setData.
        mAdapter.setData(dataList);
        mRecyclerView.addOnScrollListener(loadMoreListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the list, starts again from page 1 and re-enables paging, then
                // reloads the board info, which in turn requests page 1.
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                requestBoardInfo();
            }
        });
        // Shows the spinner for the first load; requestLatest's response hides it whether or not
        // the request succeeded.
        refreshLayout.setRefreshing(true);
        requestBoardInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(topicReadEventSubscription);
        EventBus.getDefault().unregister(deleteEventSubscription);
        EventBus.getDefault().unregister(topicSuccessEventSubscription);
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void doOnScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Position 0 is the board header, so a value above 0 means the header is no longer
            // fully visible. For example, 3 shows the title, while 0, or -1 when no item is
            // completely visible, hides it.
            if (firstVisibleItem > 0) {
                toolbar.getTabTitle().setVisibility(View.VISIBLE);
            } else {
                toolbar.getTabTitle().setVisibility(View.GONE);
            }

        }

        @Override
        public void onLoadMore(View v) {
            // After a 500 ms delay it requests nextPage and clears the listener's isShowFooter
            // flag, so showFooter can add a footer again for the following load.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLatest(nextPage);
                    isShowFooter = false;
                }
            }, 500);
        }

        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            // The flag allows at most one footer per load, and the footer is also skipped when the
            // list is empty or already ends with a Footer.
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
    };

    private Subscription<TopicDeleteEvent> deleteEventSubscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String topicId = event.topicId;
            // Finds the first Topic whose id matches, looks up its current position with indexOf,
            // removes it, notifies the adapter and stops; an unknown id leaves the list unchanged.
            for (Object object : dataList) {
                if (object instanceof Topic) {
                    int position = dataList.indexOf(object);
                    if (((Topic) object).id.equals(topicId)) {
                        dataList.remove(position);
                        mAdapter.notifyItemRemoved(position);
                        break;
                    }
                }
            }
        }
    };

    private Subscription<PublishTopicSuccessEvent> topicSuccessEventSubscription =
            new Subscription<PublishTopicSuccessEvent>() {

                @Override
                public void handleMessage(PublishTopicSuccessEvent event) {
                    // The publish response carries no counts, so the new entry starts with zero
                    // replies and zero views before it is inserted at index 0 and the list scrolls
                    // up to show it.
                    Topic topic = new Topic();
                    topic.id = event.response.id;
                    topic.title = event.response.title;
                    topic.board = event.response.board;
                    topic.ts = event.response.ts;
                    topic.user = event.response.user;
                    topic.attachment_url = event.response.attachment_url;
                    topic.replies_count = "0";
                    topic.views_count = "0";
                    dataList.add(0, topic);
                    mAdapter.notifyItemInserted(0);
                    mRecyclerView.smoothScrollToPosition(0);
                }
            };


    private Subscription<TopicReadEvent> topicReadEventSubscription =
            new Subscription<TopicReadEvent>() {
                @Override
                public void handleMessage(TopicReadEvent event) {
                    String topicId = event.topic.id;

                    // Rebinds every Topic row with the read topic's id so its view is drawn again;
                    // unlike the delete handler, this loop does not stop at the first match.
                    for (Object object : dataList) {
                        if (object instanceof Topic) {
                            if (((Topic) object).id.equals(topicId)) {
                                int position = dataList.indexOf(object);
                                mAdapter.notifyItemChanged(position);
                            }
                        }
                    }
                }
            };

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // The toolbar back icon and the system back button both come here, so BoardReadEvent is
        // posted once, just before the activity finishes.
        EventBus.getDefault().post(new BoardReadEvent());
        finish();
    }

    private void loadData(Object data) {
        // A page of topics arrives as an ArrayList and is appended element by element, while the
        // board header and the Footer are each appended as a single item.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        // The type check runs on the whole list after adding; the notify is posted to the
        // RecyclerView so it runs on the UI thread after the current frame's work.
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void requestBoardInfo() {
        BoardInfoRequest request = new BoardInfoRequest(board.id);
        new RequestLogic.Builder().setTaskId("board_info").setRequest(request)
                .setListener(new KoalaTaskListener<BoardInfoResponse>() {
                    @Override
                    protected void onResponse(BoardInfoResponse result) {
                        if (result.respCode == 0) {
                            // The cloned board becomes the header item, and it always comes before
                            // the topics because the topics are requested only after this
                            // response.
                            loadData(result.cloneBoard());
                            BoardRead boardRead = PreferencesStore.getInstance().getBoardRead();
                            if (boardRead != null) {
                                // Stores the loaded board's today_topics_count under "moreSpace"
                                // and saves it, recording today's topics as seen.
                                ReadData readData = boardRead.readDataList.get("moreSpace");
                                if (readData.todayRead != null) {
                                    readData.todayRead.put(board.id, String.valueOf(result.today_topics_count));
                                    PreferencesStore.getInstance().saveBoardRead(boardRead);
                                }
                            }
                        } else {
                            ToastUtil.show(result.respError.code);
                        }
                        // The topic page is requested even when board info fails, so a failed
                        // header still shows the toast but leaves the topic list loading.
                        requestLatest(nextPage);
                    }
                }).build().execute();
    }

    /**
     * Asks for one page of ten topics sorted by latest reply. On failure nextPage and isLoadMore
     * stay as they were, so the next load-more retries the same page. Either way the footer is
     * removed and the refresh spinner is hidden.
     */
    private void requestLatest(int page) {
        BoardsIdTopicRequest request = new BoardsIdTopicRequest(board.id);
        request.addParams("type", "latest_replied");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("board_latest").setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            nextPage++;
                            loadData(result.topics);
                        }
                        loadMoreListener.removeFooter(dataList);
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }
}
