/*
 * Shows one reply with its child replies and lets the user answer it. onCreate reads the topic and
 * the parent reply from the intent and puts the parent first in dataList. Child replies are then
 * fetched ten at a time, using the id of the last loaded child as the after cursor. Scrolling to
 * the end adds a Footer and fetches the next page, and pull-to-refresh drops everything but the
 * parent and starts over. Chosen @users are kept in userMap, so publishReply can rewrite each
 * @name into the mention format before sending.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.InformCommentViewType;
import com.calmevel.kouqiang.moretype.card.InformReplyViewType;
import com.calmevel.kouqiang.moretype.link.PolyManager;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.PublishReplyRequest;
import com.calmevel.kouqiang.network.request.ReviewReplyRequest;
import com.calmevel.kouqiang.network.response.PublishReplyResponse;
import com.calmevel.kouqiang.network.response.RepliesResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.ReplyDeleteEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicOperation;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PermissionUtils;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.UnLoginUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.PopupReply;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 回复详情页
 */

public class ReviewReplyActivity extends BaseActivity {
    private KoalaSwipeRefreshLayout refreshLayout;
    private EditText input;
    private MyTextView sendText;
    private MoreAdapter mAdapter;
    /**
     * Backs the adapter. Index 0 holds the parent reply, followed by child replies and at most one
     * trailing Footer. It is a CopyOnWriteArrayList so the delete subscription can remove an item
     * while iterating over it.
     */
    private List<Object> dataList;
    private PopupReply popupReply;
    private Topic topic;
    private Replies parentReply;
    /**
     * Mirrors meta.more from the last page response. It tells loadMoreListener whether another
     * page exists, and smoothToLast appends a new reply locally only when it is false.
     */
    private boolean isLoadMore;
    /**
     * Paging cursor: the id of the last child reply received. A null value asks for the first
     * page.
     */
    private String afterId;
    private String publishReplyText;
    /**
     * Maps user id to username for every user mentioned through the popup or the chooser. Entries
     * are never removed, so every name added during this screen's life is rewritten when a reply
     * is sent.
     */
    private Map<String, String> userMap;
    /**
     * Filled from the "intent_from_noti" extra. When true, the toolbar menu is not set and a
     * successful publish also posts a ReplyPublishEvent.
     */
    private boolean fromTopic;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userMap = new HashMap<>();
        popupReply = new PopupReply(this, popReplyClickListener);
        topic = (Topic) getIntent().getSerializableExtra("intent_topic");
        parentReply = (Replies) getIntent().getSerializableExtra("intent_replies_id");
        fromTopic = getIntent().getBooleanExtra("intent_from_noti", false);
        setContentView(R.layout.activity_review_reply);
        initView();
        // Without a parent reply nothing is loaded and the list stays empty.
        if (parentReply != null) {
            parentReply.setTypeClass("parent_reply");
            // The parent is added before any children, so it stays at index 0, which clear relies
            // on.
            loadData(parentReply);
            refreshLayout.setRefreshing(true);
            // afterId is still null here, so this requests the first page.
            getChildReply(afterId, parentReply.id);
        }
        // Both subscriptions are unregistered in onDestroy; the two calls must stay paired.
        EventBus.getDefault().register(atChooseEventSubscription);
        EventBus.getDefault().register(replyDeleteEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(atChooseEventSubscription);
        EventBus.getDefault().unregister(replyDeleteEventSubscription);
    }

    private void initView() {
        input = findViewById(R.id.review_reply_edit);
        input.addTextChangedListener(textWatcher);
        input.setOnKeyListener(keyListener);
        findViewById(R.id.publish_reply_send).setOnClickListener(sendOnClickListener);
        sendText = findViewById(R.id.send_text);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        // The title shows the floor number when the parent has one and falls back to the generic
        // reply title otherwise.
        if (parentReply != null && !StringUtils.isEmpty(parentReply.floor_no)) {
            toolbar.setTitle(String.format(MainApplication.getApp().getString(R.string.floor), parentReply.floor_no));
        } else {
            toolbar.setTitle(R.string.reply);
        }
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opening from this flag hides the menu that leads to the topic detail page.
        if (!fromTopic) {
            setMenu(toolbar, R.menu.menu_inform_detail, menuItemClickListener);
        }
        refreshLayout = findViewById(R.id.activity_review_reply_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        recyclerView = findViewById(R.id.reply_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        dataList = new CopyOnWriteArrayList<>();
        mAdapter = new MoreAdapter();
        // Replies items are dispatched by the typeClass set through setTypeClass, not by their
        // runtime class. The PolyManager below returns that field for Replies and the real class
        // for anything else, such as Footer.
        mAdapter.useGlobalViewType();
        mAdapter.register(Replies.ParentReply.class, new InformReplyViewType(topic, topicClick));
        mAdapter.register(Replies.ChildReply.class, new InformCommentViewType(replyClick));
        mAdapter.setPolyLink(new PolyManager() {
            @Override
            public Class onPolyLinkClass(@NonNull Object item) {
                return item instanceof Replies ? ((Replies) item).typeClass : item.getClass();
            }
        });
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Everything but the parent reply is removed before page one is fetched again.
                clear();
                afterId = null;
                getChildReply(afterId, parentReply.id);
            }
        });
    }


    /**
     * Only an ArrayList is spread into the list. Any other object, including other List types, is
     * added as one item. Every item must have a registered view type for assertAllRegistered.
     */
    private void loadData(Object data) {
        if (data instanceof ArrayList) {
            dataList.addAll((Collection<?>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    /**
     * The loop walks down to index 1 and never reaches 0, so the parent reply survives. Each
     * removal is reported to the adapter separately. isLoadMore is set to true until the next
     * response says otherwise.
     */
    public void clear() {
        afterId = null;
        isLoadMore = true;
        for (int i = dataList.size() - 1; i > 0; i--) {
            dataList.remove(i);
            mAdapter.notifyItemRemoved(i);
        }
    }

    /**
     * A freshly published reply is shown locally only when all pages are loaded and the list has
     * at most 15 items. For example, with 12 items and no more pages, it becomes the 13th item and
     * the list scrolls to index 12. In any other case the list is left unchanged.
     */
    public void smoothToLast(Object item) {
        if (dataList.size() <= 15) {
            if (!isLoadMore) {
                loadData(item);
                mAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(dataList.size() - 1);
            }
        }
    }

    private void getChildReply(String id, String parentId) {
        ReviewReplyRequest request = new ReviewReplyRequest(parentId);
        // The cursor and a page size of 10 go with every request; the first page sends a null
        // after.
        request.addParams("after", id);
        request.addParams("count", "10");
        new RequestLogic.Builder()
                .setTaskId("parentReply" + parentId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<RepliesResponse>() {
                    @Override
                    protected void onResponse(RepliesResponse result) {
                        // On success the cursor moves to the last reply of the page, and each
                        // reply is tagged as a child for view-type dispatch. An empty page leaves
                        // afterId unchanged but still updates isLoadMore.
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            if (result.replies.size() > 0) {
                                afterId = result.replies.get(result.replies.size() - 1).id;
                                for (Replies replies : result.replies) {
                                    replies.setTypeClass("child_reply");
                                }
                                loadData(result.replies);
                            }
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Runs on success and on error alike, so the Footer and the refresh
                        // spinner are always cleared after a response.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    private void publishReply(String topicId, String replyId) {
        // Each stored @username in the text is replaced with the mention format built from that
        // name and id. A name typed by hand without being picked is sent unchanged.
        for (String id : userMap.keySet()) {
            String userName = userMap.get(id);
            String atFormat = StringUtils.AtFormat(userName, id);
            publishReplyText = publishReplyText.replace("@" + userName, atFormat);
        }
        PublishReplyRequest replyRequest = new PublishReplyRequest(topicId);
        replyRequest.addParams("body", publishReplyText);
        replyRequest.addParams("parent_id", replyId);
        new RequestLogic.Builder()
                .setTaskId("parentReply" + topicId)
                .setRequest(replyRequest)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {
                            if (fromTopic) {
                                // A separate clone is posted so the event and the local list do
                                // not share one object.
                                EventBus.getDefault().post(new ReplyPublishEvent(Replies.clone(result, "child_reply")));
                            }
                            ToastUtil.show(R.string.success);
                            // Clearing the input also runs afterTextChanged, which resets
                            // publishReplyText to empty and greys the send text.
                            input.setText("");
                            Replies replies = Replies.clone(result, "child_reply");
                            smoothToLast(replies);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent();
            intent.setClass(ReviewReplyActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_topic_id", topic.id);
            startActivity(intent);
            return true;
        }
    };
    private View.OnClickListener sendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged-out users are sent to registration. Logged-in users need the create_reply
            // permission for the parent's board, and a send happens only when the input is not
            // empty.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(ReviewReplyActivity.this);
            } else {
                UserRolesResponse userRoles = PreferencesStore.getInstance().getUserRoles();
                boolean create_reply = PermissionUtils.checkPermission(parentReply.topic.board_id, userRoles.create_reply);
                if (create_reply) {
                    if (!StringUtils.isEmpty(input.getText().toString()) && parentReply != null) {
                        publishReply(topic.id, parentReply.id);
                    }
                } else {
                    ToastUtil.show(R.string.no_premission_to_reply);
                }
            }
        }
    };
    private OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            // isShowFooter prevents adding a second Footer while a load is pending. The Footer is
            // appended only when the list is non-empty and does not already end with one. The
            // adapter refresh is posted to the view rather than run during the scroll callback.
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
            // After a 500 ms delay, the next page is requested from the current cursor.
            // isShowFooter is then reset so a later scroll can show the footer again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getChildReply(afterId, parentReply.id);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A trailing @ opens the user chooser for this topic. Its pick comes back through
            // atChooseEventSubscription.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(ReviewReplyActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", Constants.AT_FROM_CHILD_REPLY);
                intent.putExtra("intent_topic_id", topic.id);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // publishReplyText and the send label colour follow whether the input is empty.
            if (StringUtils.isEmpty(s.toString())) {
                publishReplyText = "";
                sendText.setTextColor(getResources().getColor(R.color.gray));
            } else {
                publishReplyText = s.toString();
                sendText.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnClickListener replyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only click type 0 is handled. The popup's second argument says whether it offers
            // deletion: true for one's own reply with destroy_own_reply, or for someone else's
            // reply with destroy_reply. One's own reply without destroy_own_reply opens no popup
            // at all.
            int type = (Integer) v.getTag(R.id.icc_rv_reply_click_type);
            if (type == 0) {
                Replies replies = (Replies) v.getTag(R.id.icc_tag_commit_reply);
                SessionResponse session = PreferencesStore.getInstance().getUserInfo();
                UserRolesResponse userRoles = PreferencesStore.getInstance().getUserRoles();
                boolean destroy_reply = PermissionUtils.checkPermission(replies.topic.board_id, userRoles.destroy_reply);
                boolean destroy_own_reply = PermissionUtils.checkPermission(replies.topic.board_id, userRoles.destroy_own_reply);
                if (replies.user.id.equals(session.id)) {
                    if (destroy_own_reply) {
                        popupReply.show(replies, true);
                    }
                } else if (destroy_reply) {
                    popupReply.show(replies, true);
                } else {
                    popupReply.show(replies, false);
                }
            }
        }
    };

    private PopupReply.OnPopReplyClickListener popReplyClickListener = new PopupReply.OnPopReplyClickListener() {

        @Override
        public void onReplyClick(Replies replies) {
            // The mention goes into userMap so publishReply can rewrite this @name when the reply
            // is sent.
            userMap.put(replies.user.id, replies.user.username);
            input.append("@" + replies.user.username + " ");
        }

        @Override
        public void onCopyClick(Replies replies) {
            StringUtils.copy(replies.body, ReviewReplyActivity.this);
            ToastUtil.show(R.string.copy_success);
        }

        @Override
        public void onReportClick(Replies replies) {
            // Reporting needs a login; a logged-out user is sent to registration instead.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(ReviewReplyActivity.this);
            } else {
                TopicOperation.reportsDialog(Constants.REPLY_REPORT, replies.id, ReviewReplyActivity.this);
            }
        }

        @Override
        public void onDeleteClick(Replies replies) {
            // Removal from the list happens in replyDeleteEventSubscription when a
            // ReplyDeleteEvent arrives.
            TopicOperation.deleteReply(replies.id, ReviewReplyActivity.this);
        }
    };
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // On DEL, if the text ends with a space and the part from the last @ up to that space
            // is one mention (@ then CJK ideographs, word characters or hyphens), the mention is
            // deleted, leaving only the space. For example, "hi @bob " has @ at 3 and the space at
            // 7, so characters 3 to 6 go. Returning false lets the key's normal handling continue.
            // "@bob hi " does not match because of the inner space.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                String text = input.getText().toString();
                int indexAt = text.lastIndexOf("@");
                int indexSpace = text.lastIndexOf(" ");
                if (indexSpace == text.length() - 1 && text.length() > 0 && indexAt != -1) {
                    Pattern atPattern = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                    Matcher at = atPattern.matcher(text.substring(indexAt, indexSpace));
                    if (at.matches()) {
                        input.getText().delete(indexAt, indexSpace);
                    }
                } else {
                    input.getText().delete(text.length(), text.length());
                }
            }
            return false;
        }
    };

    View.OnClickListener topicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            // Only picks made from this screen are taken. The @ was already typed to open the
            // chooser, so only the name and a space are appended.
            if (event.tag == Constants.AT_FROM_CHILD_REPLY) {
                userMap.put(event.user.id, event.user.username);
                input.append(event.user.username + " ");
            }
        }
    };

    Subscription<ReplyDeleteEvent> replyDeleteEventSubscription = new Subscription<ReplyDeleteEvent>() {
        @Override
        public void handleMessage(ReplyDeleteEvent event) {
            String id = event.replyId;
            // The loop iterates over a snapshot of the CopyOnWriteArrayList, so removing inside it
            // does not throw. It stops after the first reply whose id matches.
            for (Object item : dataList) {
                if (item instanceof Replies && ((Replies) item).id.equals(id)) {
                    int index = dataList.indexOf(item);
                    dataList.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    break;
                }
            }
        }
    };

}
