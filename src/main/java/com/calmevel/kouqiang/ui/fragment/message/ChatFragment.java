/*
 * Shows the locally stored conversations in a pull-to-refresh list and keeps that list in step
 * with event-bus notifications. onCreateView fills the list once from ConversationDatabase and
 * sets up a refresh gesture that only asks IMController for offline messages. The list is reloaded
 * when an IMServerEvent, MessageReadEvent or SessionEvent arrives. Each of the three handlers
 * replaces every row from the database, notifies the adapter and switches between the list and the
 * empty view. The subscriptions last from onViewCreated to onDestroyView, the same span as the
 * views they touch.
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
import com.calmevel.kouqiang.controller.MessageComeEvent;
import com.calmevel.kouqiang.moretype.card.ChatViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.persistence.ConversationDatabase;
import com.calmevel.kouqiang.ui.function.im.IMController;
import com.calmevel.kouqiang.ui.function.im.IMServerEvent;
import com.calmevel.kouqiang.ui.function.login.SessionEvent;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatFragment extends BaseFragment {

    private List<Object> dataList;
    private MoreAdapter mAdapter;
    private KoalaSwipeRefreshLayout refreshLayout;
    private RelativeLayout no_notify;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        // The iterators of a CopyOnWriteArrayList work on a snapshot, so an iteration that runs
        // during a handler's clear-and-refill does not throw ConcurrentModificationException.
        dataList = new CopyOnWriteArrayList<>();

        dataList.addAll(ConversationDatabase.getAllConversation());

        refreshLayout = root.findViewById(R.id.sr);

        //设置下拉刷新旋转箭头颜色
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        no_notify = root.findViewById(R.id.notify_null_layout);
        recyclerView = root.findViewById(R.id.fragment_notification_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setVisibility(View.VISIBLE);

        mAdapter = new MoreAdapter();
        mAdapter.register(Conversation.class, new ChatViewType());
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);


        // The empty view is chosen from the rows loaded at creation; the handlers below choose again.
        if (dataList.size() == 0) {
            // This check runs once, on the rows loaded at creation.
            no_notify.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing only requests offline messages. The spinner is turned off only in the
                // IMServerEvent handler, so it keeps spinning until that event arrives.
                IMController.getInstance().getOfflineMessage();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handlers use the list and views assigned in onCreateView, so they are registered
        // only after those fields are set. A handler that ran earlier would dereference null
        // fields.
        EventBus.getDefault().register(imServerEventSubscription);
        EventBus.getDefault().register(messageReadEventSubscription);
        EventBus.getDefault().register(sessionEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed together with the view, so no handler touches the views of a destroyed layout.
        EventBus.getDefault().unregister(imServerEventSubscription);
        EventBus.getDefault().unregister(messageReadEventSubscription);
        EventBus.getDefault().unregister(sessionEventSubscription);
    }

    /**
     * Makes exactly one of the two views visible: an empty dataList shows no_notify and hides the
     * list, and any row does the opposite.
     */
    private void showList() {
        no_notify.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private Subscription<IMServerEvent> imServerEventSubscription = new Subscription<IMServerEvent>() {
        @Override
        public void handleMessage(IMServerEvent event) {
            // clear then addAll replaces every row with the database's current conversations. All
            // three handlers repeat these steps.
            dataList.clear();
            dataList.addAll(ConversationDatabase.getAllConversation());
            mAdapter.notifyDataSetChanged();
            showList();
            refreshLayout.setRefreshing(false);
        }
    };

    private Subscription<MessageReadEvent> messageReadEventSubscription = new Subscription<MessageReadEvent>() {
        @Override
        public void handleMessage(MessageReadEvent event) {
            dataList.clear();
            dataList.addAll(ConversationDatabase.getAllConversation());
            mAdapter.notifyDataSetChanged();
            showList();

            // Read after the reload. MessageComeEvent(true) is posted only when the count is
            // exactly zero; nothing is posted otherwise.
            int unReadCount = ConversationDatabase.unReadCount;
            //设置头部消息角标
            if (unReadCount == 0) {
                EventBus.getDefault().post(new MessageComeEvent(true));
            }
        }
    };

    private Subscription<SessionEvent> sessionEventSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            dataList.clear();
            dataList.addAll(ConversationDatabase.getAllConversation());
            mAdapter.notifyDataSetChanged();
            showList();
        }
    };
}
