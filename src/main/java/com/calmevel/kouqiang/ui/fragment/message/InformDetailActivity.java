/*
 * Shows a group of notifications in detail and lets the user answer a reply from that screen.
 * onCreate reads the title and the notification list from the Intent, and initView branches on the
 * first notification's kind. Topic replies and parent-reply mentions become a read-only list of
 * replies. Reply replies and child-reply mentions first fetch the parent reply and the topic, then
 * show the parent above the replies with a reply box. Topic reactions are listed as they are. The
 * network callbacks, the popup, the text and key listeners and the mention-chooser subscription
 * share topicId, kind, userMap, parentReplyId and publishReplyText.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.InformCommentViewType;
import com.calmevel.kouqiang.moretype.card.InformReactedViewType;
import com.calmevel.kouqiang.moretype.card.InformReplyViewType;
import com.calmevel.kouqiang.moretype.link.PolyManager;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ParentReplyRequest;
import com.calmevel.kouqiang.network.request.PublishReplyRequest;
import com.calmevel.kouqiang.network.request.TopicDetailRequest;
import com.calmevel.kouqiang.network.response.PublishReplyResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.model.Notification;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.persistence.TopicReadDatabase;
import com.calmevel.kouqiang.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicReadEvent;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseEvent;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicOperation;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.UnLoginUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.PopupReply;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MoreAdapter mAdapter;
    private List<Object> dataList;
    private SoleToolbar toolbar;
    private PopupReply popupCommitOrReply;
    private EditText input;
    private Map<String, String> userMap;
    private MyTextView sendIcon;
    /**
     * Set only by the reply popup in the reply-reply kinds, and sent as parent_id.
     */
    private String parentReplyId;
    /**
     * Copy of the input text kept by afterTextChanged; empty text is stored as "".
     */
    private String publishReplyText;
    /**
     * Taken first from the notification or from the parent-reply response, and overwritten by
     * later reply lookups. The toolbar menu, the mention chooser and publishReply read it.
     */
    private String topicId;
    /**
     * Kind of the first notification; onReplyClick switches on it.
     */
    private String kind;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_detail);

        userMap = new HashMap<>();

        String type = getIntent().getStringExtra("intent_invitation");
        // Unchecked cast of the serialized extra. initView reads element 0, so the list must be
        // non-empty, and only that element's kind is looked at.
        List<Notification> list = (List<Notification>) getIntent().getSerializableExtra("intent_invitation_list");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(type);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InformDetailActivity.this.finish();
            }
        });


        popupCommitOrReply = new PopupReply(this, popReplyClickListener);

        initView(list);

        // Registered after initView because the handler appends to input. It stays registered
        // until onDestroy, which includes the time AtChooseActivity is in front.
        EventBus.getDefault().register(atChooseEventSubscription);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(atChooseEventSubscription);
    }

    private void initView(List<Notification> list) {

        LinearLayout inputLayout = findViewById(R.id.inform_input_layout);
        RelativeLayout sendLayout = findViewById(R.id.inform_input_reply_send);
        sendIcon = findViewById(R.id.inform_input_reply_send_icon);
        input = findViewById(R.id.inform_input_reply);
        input.addTextChangedListener(textWatcher);
        input.setOnKeyListener(keyListener);

        recyclerView = findViewById(R.id.inform_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        dataList = new CopyOnWriteArrayList<>();

        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);

        kind = list.get(0).kind;

        // Kinds other than the five listed register no view type and leave the list empty.
        switch (list.get(0).kind) {
            case "topic_replied":
            case "mentioned_in_parent_reply":

                // The menu opens the whole topic through topicId.
                setMenu(toolbar, R.menu.menu_inform_detail, menuItemClickListener);

                mAdapter.register(Replies.class, new InformCommentViewType(commitOrReplyClick));
                topicId = list.get(0).content.topic.id;
                // With a null Replies, getTopicId only overwrites topicId on success and shows
                // nothing on failure.
                getTopicId(list.get(0).content.reply.id, null);

                inputLayout.setVisibility(View.GONE);

                loadData(repliesConstruction(list));
                break;
            case "reply_replied":
            case "mentioned_in_child_reply":

                Replies replies = list.get(0).content.parent_reply;
                replies.setTypeClass("parent_reply");
                // initTopic fetches the parent reply and then loadDetail fetches the topic. Rows
                // appear only after both requests succeed.
                initTopic(replies.id, list);

                inputLayout.setVisibility(View.VISIBLE);
                input.setHint(R.string.reply);
                // The icon stays gray until afterTextChanged sees text.
                sendIcon.setTextColor(getResources().getColor(R.color.gray));

                sendLayout.setOnClickListener(sendClick);

                break;
            case "topic_reacted":

                setMenu(toolbar, R.menu.menu_inform_detail, menuItemClickListener);

                // Notifications are listed as they are, with no conversion to Replies.
                mAdapter.register(Notification.class, new InformReactedViewType());
                topicId = list.get(0).content.topic.id;

                inputLayout.setVisibility(View.GONE);

                loadData(list);
                break;
        }
    }

    private void loadData(Object object) {

        int position = dataList.size();
        if (object instanceof List) {

            dataList.addAll((Collection<? extends Object>) object);

        } else {

            dataList.add(object);
        }
        // Runs the adapter's registration check over the whole list, so every view type must be
        // registered before items are added, as loadDetail does.
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);

        // The notify is posted to the RecyclerView's queue, so it runs on a later pass of the UI
        // thread and not inside the current call.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });


    }

    /**
     * Turns each notification into a Replies row with the notifier as author and the
     * notification's ts. A notification with a reply copies that reply and its topic. Otherwise,
     * one with a parent reply copies its child reply and records the parent's id, which
     * onReplyClick later uses as parent_id. One with neither keeps only user and ts. Every row is
     * tagged "child_reply", the same tag publishReply gives to new replies.
     */
    private List<Replies> repliesConstruction(List<Notification> list) {

        List<Replies> dataList = new CopyOnWriteArrayList<>();

        for (Notification n : list) {

            Replies replies = new Replies();

            replies.user = n.notifier;
            replies.ts = n.ts;
            if (n.content.reply != null) {
                replies.id = n.content.reply.id;
                replies.body = n.content.reply.body;
                replies.topic = n.content.topic;
                replies.deleted = n.content.reply.deleted;
                // attachment is copied only when present; otherwise the field keeps whatever new
                // Replies() set.
                if (n.content.reply.attachment != null) {
                    replies.attachment = n.content.reply.attachment;
                }

            } else if (n.content.parent_reply != null) {
                // This branch reads child_reply, so a notification with a parent reply must also
                // carry a child reply.
                replies.id = n.content.child_reply.id;
                replies.deleted = n.content.child_reply.deleted;
                replies.body = n.content.child_reply.body;
                replies.parent_id = n.content.parent_reply.id;
            }

            replies.setTypeClass("child_reply");

            dataList.add(replies);
        }

        return dataList;
    }

    /**
     * Appends and scrolls only while the list holds at most 15 rows. With 15 rows, the new one
     * becomes the 16th and the list scrolls to index 15; with 16 or more rows, the call does
     * nothing. notifyDataSetChanged runs here at once as well as through loadData's posted call.
     */
    public void smoothToLast(Object object) {
        if (dataList.size() <= 15) {
            loadData(object);
            mAdapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(dataList.size() - 1);
        }
    }

    private View.OnClickListener commitOrReplyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is unboxed to int, so every clickable row must carry it. Only 0 and -1 open
            // the popup.
            int type = (int) view.getTag(R.id.icc_rv_reply_click_type);

            if (type == 0 || type == -1) {

                Replies replies = (Replies) view.getTag(R.id.icc_tag_commit_reply);
                popupCommitOrReply.show(replies, false);
            }
        }
    };

    /**
     * Fetches a reply by id to learn its topic. When initView calls it with null, it only updates
     * topicId. When the popup calls it, it also fills the reply's board_id and floor_no and opens
     * ReviewReplyActivity with that reply; only this path shows errors.
     */
    private void getTopicId(String replyId, final Replies replies) {

        ParentReplyRequest request = new ParentReplyRequest(replyId);

        new RequestLogic.Builder()
                .setTaskId("replies" + replyId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {

                            if (replies != null) {

                                replies.topic.board_id = result.topic.board_id;
                                replies.floor_no = result.floor_no;
                                Intent intent = new Intent();
                                intent.setClass(InformDetailActivity.this, ReviewReplyActivity.class);
                                intent.putExtra("intent_topic", replies.topic);
                                intent.putExtra("intent_replies_id", replies);
                                intent.putExtra("intent_from_noti", false);
                                startActivity(intent);

                            }

                            // Overwritten on every success, after the activity launch in the popup
                            // path.
                            topicId = result.topic.id;


                        } else {
                            if(replies != null){
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    }

                }).build().execute();
    }

    /**
     * Fetches the parent reply, stores its topic id and passes a copy tagged "parent_reply" to
     * loadDetail. topicId must be set first, because loadDetail does nothing while it is empty. On
     * failure an error is shown and the list stays empty.
     */
    private void initTopic(String replyId, final List<Notification> list) {

        ParentReplyRequest request = new ParentReplyRequest(replyId);


        new RequestLogic.Builder()
                .setTaskId("replies" + replyId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {
                            topicId = result.topic.id;
                            loadDetail(list, Replies.clone(result, "parent_reply"));
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }

                }).build().execute();
    }

    View.OnClickListener sendClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sending needs at least one mentioned user in userMap; the text itself is not checked
            // here.
            if (userMap.size() == 0) {
                ToastUtil.show(R.string.reply_null_at);
            } else {

                // parentReplyId stays null until a reply is chosen in the popup.
                publishReply(topicId,parentReplyId);
            }
        }
    };

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every menu item opens the topic, using the value of topicId at click time.
            Intent intent = new Intent();
            intent.setClass(InformDetailActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_topic_id", topicId);
            startActivity(intent);

            return true;
        }
    };

    private PopupReply.OnPopReplyClickListener popReplyClickListener = new PopupReply.OnPopReplyClickListener() {
        @Override
        public void onReplyClick(Replies replies) {
            // For topic kinds, the reply's topic is fetched and then its thread is opened. For
            // reply kinds, the chosen reply becomes a mention and its parent becomes the reply
            // target.
            switch (kind) {
                case "topic_replied":
                case "mentioned_in_parent_reply":
                    getTopicId(replies.id, replies);
                    break;
                case "reply_replied":
                case "mentioned_in_child_reply":
                    userMap.put(replies.user.id, replies.user.username);
                    // The appended text ends with a space, so the text watcher, which opens the
                    // chooser only when the text ends with "@", is not triggered.
                    input.append("@" + replies.user.username + " ");
                    parentReplyId = replies.parent_id;
                    break;
            }
        }

        @Override
        public void onCopyClick(Replies replies) {

            StringUtils.copy(replies.body, InformDetailActivity.this);
            ToastUtil.show(R.string.copy_success);

        }

        @Override
        public void onReportClick(Replies replies) {

            // Reporting needs a session; without one the user is sent to registration.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(InformDetailActivity.this);
            } else {
                TopicOperation.reportsDialog(Constants.REPLY_REPORT, replies.id, InformDetailActivity.this);
            }

        }

        @Override
        public void onDeleteClick(Replies replies) {

        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Typing "@" at the end opens the chooser. The chosen name comes back through
            // atChooseEventSubscription, which appends it after the typed "@".
            if (charSequence.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(InformDetailActivity.this, AtChooseActivity.class);
                intent.putExtra("intent_at_tag", Constants.AT_FROM_CHILD_REPLY);
                intent.putExtra("intent_topic_id", topicId);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Keeps the text for publishReply and colors the send icon: gray when
            // StringUtils.isEmpty reports the text empty, the focus color otherwise.
            if (StringUtils.isEmpty(editable.toString())) {
                publishReplyText = "";
                sendIcon.setTextColor(getResources().getColor(R.color.gray));
            } else {
                publishReplyText = editable.toString();
                sendIcon.setTextColor(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Deletes a whole mention on backspace. Returning false lets the default handling run
            // afterwards and delete one more character. Example with the cursor at the end of "hi
            // @bob ": indexAt is 3 and indexSpace is 7. "@bob" matches, delete(3, 7) leaves "hi
            // ", and the default backspace removes the last space, which gives "hi ".
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                String text = input.getText().toString();

                int indexAt = text.lastIndexOf("@");
                int indexSpace = text.lastIndexOf(" ");

                // With empty text both indices are -1, so the first test holds and length > 0 is
                // what excludes the case. The span from the last "@" to the final space must be a
                // single mention: in "@bob hi " the span is "@bob hi", which fails the pattern, so
                // only the default backspace runs.
                if (indexSpace == text.length() - 1 && text.length() > 0 && indexAt != -1) {

                    Pattern atPattern = Pattern.compile(
                            "@[\\u4e00-\\u9fa5\\w\\-]+");

                    Matcher at = atPattern.matcher(text.substring(indexAt, indexSpace));

                    if (at.matches()) {
                        input.getText().delete(indexAt, indexSpace);
                    }

                } else if (indexAt > indexSpace && text.substring(indexAt).matches("@[\\u4e00-\\u9fa5\\w\\-]+")) {
                    // A mention without its trailing space: all but its last character go here,
                    // the key's default handling deletes that one.
                    input.getText().delete(indexAt, text.length() - 1);
                }

            }

            return false;
        }
    };

    View.OnClickListener topicClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This listener is passed to InformReplyViewType in loadDetail, whose rows carry the
            // topic in this tag.
            Topic topic = (Topic) view.getTag(R.id.icc_tag_topic);

            Intent intent = new Intent();
            intent.setClass(InformDetailActivity.this, TopicDetailActivity.class);
            intent.putExtra("intent_toolbar_titile", topic.board.name);
            intent.putExtra("intent_topic_id", topic.id);
            startActivity(intent);

            // Marks the topic as read locally and announces it on the bus.
            TopicReadDatabase.addTopicRead(topic);
            EventBus.getDefault().post(new TopicReadEvent(topic));

        }
    };

    private void publishReply(String topicId, String replyId) {

        for (String userId : userMap.keySet()) {

            String username = userMap.get(userId);
            String atFormat = StringUtils.AtFormat(username, userId);

            // String.replace swaps every occurrence, so a name mentioned twice is formatted both
            // times.
            publishReplyText = publishReplyText.replace("@" + username, atFormat);

        }

        PublishReplyRequest replyRequest = new PublishReplyRequest(topicId);
        replyRequest.addParams("body", publishReplyText);
        replyRequest.addParams("parent_id", replyId);

        new RequestLogic.Builder()
                .setTaskId("replies" + topicId)
                .setRequest(replyRequest)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {

                            ToastUtil.show(R.string.success);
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

    /**
     * Runs only when topicId is non-empty. On success it registers both view types and the poly
     * link before any row is added, then puts the parent reply first and the converted
     * notifications after it. A 404 closes the activity, and any other code shows an error.
     */
    private void loadDetail(final List<Notification> list, final Replies replies) {
        if (!StringUtils.isEmpty(topicId)) {

            TopicDetailRequest request = new TopicDetailRequest(topicId);

            new RequestLogic.Builder()
                    .setTaskId("topic " + topicId)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                        @Override
                        protected void onResponse(TopicDetailResponse result) {
                            if (result.respCode == 0) {
                                mAdapter.register(Replies.ParentReply.class, new InformReplyViewType(result.cloneTopic(), topicClick));
                                mAdapter.register(Replies.ChildReply.class, new InformCommentViewType(commitOrReplyClick));
                                // The view type comes from each item's typeClass and not its Java
                                // class, so rows of the one Replies class can use the ParentReply
                                // or the ChildReply registration.
                                mAdapter.setPolyLink(new PolyManager() {
                                    @Override
                                    public Class onPolyLinkClass(@NonNull Object item) {
                                        return ((Replies) item).typeClass;
                                    }
                                });

                                // Added without a notify of its own; loadData's posted notify
                                // covers it together with the replies.
                                dataList.add(replies);

                                loadData(repliesConstruction(list));
                            } else if (result.respCode == 404) {
                                ToastUtil.show(R.string.page_not_found);
                                InformDetailActivity.this.finish();
                            } else {
                                ErrorInfo.showError(result.respError.code);
                            }
                        }
                    }).build().execute();
        }
    }

    // Adds the user picked in the mention chooser to the reply input
    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            // Only picks made for child replies are taken. The username is appended without "@"
            // because the typed "@" that opened the chooser is already in the input.
            if (event.tag == Constants.AT_FROM_CHILD_REPLY) {
                userMap.put(event.user.id, event.user.username);
                input.append(event.user.username + " ");
            }
        }
    };


}
