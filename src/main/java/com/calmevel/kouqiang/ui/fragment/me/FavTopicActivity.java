/*
 * Shows the user's favorited topics as a paged list, ten per request, with pull-to-refresh,
 * load-more paging and an empty-state layout. onCreate registers a TopicDeleteEvent subscription
 * and requests page 1. Each response either shows the empty state for an empty first page or
 * appends the topics, advances nextPage and copies result.meta.more into isLoadMore; it then drops
 * the footer row, refreshes the adapter and stops the spinner. A long press on a topic asks for
 * confirmation, removes the row at once and then sends an unstar request. A TopicDeleteEvent
 * removes the row of the topic it names.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.TopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.FavTopicRequest;
import com.calmevel.kouqiang.network.request.UnStarredTopicRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicDeleteEvent;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavTopicActivity extends BaseActivity {

    private MoreAdapter mAdapter;
    private List<Object> dataList;
    /**
     * Returned by isHasMore. It starts false, so no load-more fires before the first page answers;
     * refresh sets it true, and each page that adds topics replaces it with meta.more.
     */
    private boolean isLoadMore;
    /**
     * Page the next request asks for; advanced only when a response's topics are appended.
     */
    private int nextPage = 1;
    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * Shown by updateCue and hidden whenever a response adds topics.
     */
    private RelativeLayout favNullLayout;

    //Item的长按时间监听器
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The row's view type stores the topic as a tag. Its position is looked up now, since
            // rows are not rebound when an earlier one is removed.
            Topic topic = (Topic) v.getTag(R.id.icc_tag_topic);
            int position = dataList.indexOf(topic);
            deleteFavTopic(topic, position);
            return true;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_starred);
        favNullLayout = findViewById(R.id.fav_null_layout);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.starred));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //初始化SwipeRefreshLayout，并且配置显示的效果
        refreshLayout = findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView mRecyclerView = findViewById(R.id.rv_new);
        //配置RecyclerView并加入Item类型
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        //加载更多的监听器
        mRecyclerView.addOnScrollListener(loadMoreListener);
        // Copy-on-write, so the removal inside the for-each of the delete subscription does not
        // break the loop, which walks a snapshot.
        dataList = new CopyOnWriteArrayList<>();
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.register(Topic.class, new TopicViewType("feed_topic", onLongClickListener));
        mAdapter.setData(dataList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                isLoadMore = true;
                nextPage = 1;
                requestFavTopic(nextPage);
            }
        });
        // Registered before the first request and held until onDestroy.
        EventBus.getDefault().register(deleteEventSubscription);
        requestFavTopic(nextPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(deleteEventSubscription);
    }

    /**
     * Only shows the empty-state layout; unlike the drafts screen, it posts no event.
     */
    public void updateCue() {
        favNullLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 加载数据
     * 根据数据类型添加到集合中
     * 判断Item类型是否正确
     */
    private void loadData(Object data) {
        // Only an ArrayList is spread into rows; any other value, such as a Footer, is added as a
        // single row.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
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
                // isShowFooter blocks repeat calls while a load is pending, and a Footer is added
                // only after existing rows and never twice in a row.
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
                    requestFavTopic(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    /**
     * 请求网络获取收藏的话题
     *
     * @param page 请求的页码
     */
    private void requestFavTopic(final int page) {
        FavTopicRequest request = new FavTopicRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("favorited_topics " + page).setRequest(request).setListener(new KoalaTaskListener<TopicsResponse>() {
            @Override
            protected void onResponse(TopicsResponse result) {
                if (result.respCode == 0) {
                    // Only an empty first page counts as no favorites: updateCue runs, and
                    // isLoadMore and nextPage are left unchanged. An empty later page takes the
                    // else branch: it adds no rows, still advances nextPage and hides the empty
                    // state.
                    if (page == 1 && result.topics.isEmpty()) {
                        updateCue();
                    } else {
                        isLoadMore = result.meta.more;
                        nextPage++;
                        loadData(result.topics);
                        favNullLayout.setVisibility(View.GONE);
                    }
                } else {
                    //显示错误信息
                    ErrorInfo.showError(result.respError.code);
                }
                //移除加载更多
                loadMoreListener.removeFooter(dataList);
                //刷新UI，并关闭刷新控件
                mAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    /**
     * 删除我收藏的话题
     */
    private void deleteFavTopic(final Topic topic, final int position) {
        // Confirm removes the row locally before unstarredTopic is sent, and the row stays removed
        // whatever the request returns; Back only closes the dialog.
        new AlertDialog.Builder(FavTopicActivity.this).setMessage(R.string.delete_fav_topic)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position comes from the long press and is valid only while dataList and
                        // the adapter have stayed in step since then.
                        dataList.remove(position);
                        mAdapter.notifyItemRemoved(position);
                        //取消收藏话题的网络请求
                        unstarredTopic(topic.id);
                        if (dataList.isEmpty()) {
                            updateCue();
                        }
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * 请求网络取消收藏话题
     */
    private void unstarredTopic(String topicId) {
        UnStarredTopicRequest request = new UnStarredTopicRequest();
        request.addParams("topic_id", topicId);
        // The task id names the topic, e.g. "un starred topics 42 reactions_count" for id 42.
        new RequestLogic.Builder().setTaskId("un starred topics " + topicId + " reactions_count").setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            @Override
            protected void onResponse(GeneralResponse result) {
                // A toast appears only for respCode 0; other results show nothing.
                if (result.respCode == 0) {
                    ToastUtil.show(R.string.unstar_success);
                }
            }
        }).build().execute();
    }

    //用于接收话题内部的删除事件
    Subscription<TopicDeleteEvent> deleteEventSubscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            // Walks the rows for the first Topic whose id matches, removes it and notifies that
            // single position. The break stops after one match, and Footer rows are skipped.
            String topicId = event.topicId;
            int index;
            for (Object o : dataList) {
                if (o instanceof Topic) {
                    // The index is looked up by equality before the id check, so it is the
                    // position of this element's first equal entry.
                    index = dataList.indexOf(o);
                    if (((Topic) o).id.equals(topicId)) {
                        dataList.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        break;
                    }
                } else {
                    continue;
                }
            }
        }
    };
}
