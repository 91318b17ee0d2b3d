/*
 * Lists the topic drafts stored in TopicDatabase and lets a long press delete one after a confirm
 * dialog. When drafts exist at creation, the adapter, item animator and DraftUpdateEvent
 * subscription are set up; otherwise only the empty-state layout is shown. Deleting removes the
 * draft from the database, then from dataList at the position found at the long press. When the
 * last draft goes, updateCue shows the empty state and posts DraftUpdateEvent. This activity's own
 * subscription also receives that event and reloads the list from the database.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.DraftViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.persistence.TopicDatabase;
import com.calmevel.kouqiang.persistence.TopicDraft;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DraftsActivity extends BaseActivity {
    private MoreAdapter mAdapter;
    private List<Object> dataList;
    /**
     * Empty-state layout, made visible whenever no drafts remain.
     */
    private RelativeLayout draftNullLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);
        draftNullLayout = findViewById(R.id.draft_null_layout);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.drafts));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.draft_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        dataList = new CopyOnWriteArrayList<>();

        List<TopicDraft> allDraft = TopicDatabase.getAllDraft();
        // With no drafts, mAdapter stays null and the subscription is not registered, so the
        // delete and reload paths below are not reached.
        if (allDraft.isEmpty()) {
            draftNullLayout.setVisibility(View.VISIBLE);
        } else {
            mAdapter = new MoreAdapter();
            mAdapter.useGlobalViewType();
            mAdapter.register(TopicDraft.class, new DraftViewType(onLongClickListener));
            // The adapter is given dataList before it is filled, so it shows the same list that
            // loadData adds to; the database is read a second time here.
            mAdapter.setData(dataList);
            loadData(TopicDatabase.getAllDraft());
            recyclerView.setAdapter(mAdapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            EventBus.getDefault().register(draftUpdateEventSubscription);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(draftUpdateEventSubscription);
    }

    private void loadData(Object data) {
        // Only an ArrayList is spread into rows; any other value is added as a single row.
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    //Item的长按时间监听器
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The draft comes back from the tag the view type set on the row. Its position is looked
            // up now, since rows are not rebound when an earlier one is removed.
            TopicDraft topicDraft = (TopicDraft) v.getTag(R.id.icc_tag_draft);
            int position = dataList.indexOf(topicDraft);
            deleteDraft(topicDraft, position);
            return true;
        }
    };

    /**
     * 删除草稿
     */
    private void deleteDraft(final TopicDraft draft, final int position) {
        // Asks for confirmation. On confirm the draft is deleted from the database by draftId,
        // then its row is removed; Back only closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.delete_draft)
                .setPositiveButton(R.string.sure, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TopicDatabase.removeDraft(draft.draftId);
                                // Removes by the position looked up at the long press. The list and
                                // the adapter must stay in step for that index to still point at
                                // this draft.
                                dataList.remove(position);
                                // Notifying just this item lets the DefaultItemAnimator set in
                                // onCreate animate the removal.
                                mAdapter.notifyItemRemoved(position);
                                // The empty state and the event follow only the deletion of the
                                // last draft.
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

    //更新草稿界面的提示界面
    public void updateCue() {
        draftNullLayout.setVisibility(View.VISIBLE);
        //发送更新RecorderActivity提示的Event
        EventBus.getDefault().post(new DraftUpdateEvent());
    }

    /**
     * Clears the rows and refills them from TopicDatabase, so they match what the database now
     * returns; a full notify follows because every row may have changed.
     */
    Subscription<DraftUpdateEvent> draftUpdateEventSubscription = new Subscription<DraftUpdateEvent>() {
        @Override
        public void handleMessage(DraftUpdateEvent event) {
            //草稿删除后如果草稿列表为空,刷新界面
            dataList.clear();
            loadData(TopicDatabase.getAllDraft());
            mAdapter.notifyDataSetChanged();
            if (dataList.isEmpty()) {
                // 只显示提示，不再次发送事件
                draftNullLayout.setVisibility(View.VISIBLE);
            }
        }
    };
}
