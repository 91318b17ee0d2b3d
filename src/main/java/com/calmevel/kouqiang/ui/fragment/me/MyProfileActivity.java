/*
 * Shows a user's profile as a header item followed by that user's topics in a RecyclerView, loaded
 * ten at a time. loadHeader picks the source of the profile: a passed User, a passed name resolved
 * through a user search, or else the stored logged-in user. getUserInfo or the stored data puts
 * the header into dataList, and getData then fetches topics. dataList, afterId and isLoadMore are
 * shared by getData, the scroll-driven loadMoreListener and three event subscriptions, which keep
 * rows in step with read or deleted topics and with updated profile info. When the stored roles
 * allow banning, a toolbar menu leads to a confirm dialog that sends a ban or unban request and
 * rebuilds the menu.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.EmptyStateViewType;
import com.calmevel.kouqiang.moretype.card.ProfileHeaderViewType;
import com.calmevel.kouqiang.moretype.card.TopicViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BannedUserRequest;
import com.calmevel.kouqiang.network.request.SearchUserRequest;
import com.calmevel.kouqiang.network.request.UnBannedUserRequest;
import com.calmevel.kouqiang.network.request.UserInfoRequest;
import com.calmevel.kouqiang.network.request.UserTopicRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SearchUserResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.network.response.model.EmptyState;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.home.TopicReadEvent;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterActivity;
import com.calmevel.kouqiang.ui.function.topicoperation.TopicDeleteEvent;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.UnLoginUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyToolbar;
import com.calmevel.kouqiang.views.PopupBannedUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 个人主页
 */

public class MyProfileActivity extends BaseActivity {
    private MoreAdapter mAdapter;
    private List<Object> dataList;
    /**
     * Holds meta.more from the last topic page. It starts true so the first scroll to the end can
     * ask for a page.
     */
    private boolean isLoadMore = true;
    /**
     * Id of the last loaded topic, sent as "after" to fetch the next page. Null means start from
     * the first page, and getData then clears the list down to the header.
     */
    private String afterId = null;
    private MyToolbar toolbar;
    private PopupMenu popupMenu;
    private PopupBannedUser popupBannedUser;
    /**
     * The profile being shown. It is replaced by cloneUser from each successful info response, and
     * its id drives the topic and ban requests.
     */
    private User user;
    /**
     * Taken from the intent or else from user.username. It is used as the toolbar title and in the
     * ban dialog text.
     */
    private String userName;
    private PopupBannedUser.OnPopClickListener clickListener = new PopupBannedUser.OnPopClickListener() {
        @Override
        public void banTime(float time, final boolean banned) {
            // The float goes through BigDecimal so whole values lose their fraction before
            // becoming the end_time text. For example, 3.0f becomes "3" and 1.5f stays "1.5".
            banAsk(new BigDecimal(time).stripTrailingZeros().toPlainString(), banned);
        }
    };
    //聊天
    private View.OnClickListener onProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Header click: a logged-out viewer is sent to registration, the viewer's own profile
            // opens the info editor, and any other profile opens a private letter to that user.
            // user is set before the header item exists, because both header paths assign it
            // first.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                UnLoginUtils.startRegister(MyProfileActivity.this);
            } else if (user.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                Intent intent = new Intent();
                intent.setClass(MyProfileActivity.this, MyProfileInfoActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(MyProfileActivity.this, PrivateLetterActivity.class);
                intent.putExtra("intent_user", user);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Both extras are optional; loadHeader decides which one is used.
        user = (User) getIntent().getSerializableExtra("intent_user");
        userName = getIntent().getStringExtra("intent_userName");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        // A passed name wins as the title. The user's own username is the fallback only when no
        // name came in.
        if (!StringUtils.isEmpty(userName)) {
            toolbar.setTitle(userName);
        }
        if (StringUtils.isEmpty(userName) && user != null) {
            userName = user.username;
            toolbar.setTitle(userName);
        }
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Anchored to the right toolbar icon. It gets no items until userBanned inflates one.
        popupMenu = new PopupMenu(this, toolbar.getRightIcon());
        // A copy-on-write list lets the subscriptions loop over dataList while removing from it
        // without a ConcurrentModificationException.
        dataList = new CopyOnWriteArrayList<>();
        RecyclerView mRecyclerView = findViewById(R.id.my_profile_rv);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(loadMoreListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        // Index 0 always holds the SessionResponse header, followed by Topic rows or a single
        // EmptyState.
        mAdapter.register(SessionResponse.class, new ProfileHeaderViewType(onProfileClickListener));
        mAdapter.register(Topic.class, new TopicViewType("feed_topic", null));
        mAdapter.register(EmptyState.class, new EmptyStateViewType());
        mAdapter.setData(dataList);
        mRecyclerView.setAdapter(mAdapter);
        loadHeader();
        // These three registrations are paired with the unregister calls in onDestroy.
        EventBus.getDefault().register(topicReadEventSubscription);
        EventBus.getDefault().register(deleteEventSubscription);
        EventBus.getDefault().register(updateUserInfoEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(topicReadEventSubscription);
        EventBus.getDefault().unregister(deleteEventSubscription);
        EventBus.getDefault().unregister(updateUserInfoEventSubscription);
    }

    @SuppressWarnings("unchecked")
    private void loadData(Object data) {
        if (data instanceof ArrayList<?>) {
            dataList.addAll((Collection<? extends Object>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    private void loadHeader() {
        // With a stored user, the header and the first page start without an info request, and no
        // ban menu is set up on this path.
        if (user != null) {
            getUserInfo(user.id);
        } else if (!StringUtils.isEmpty(userName)) {
            requestUser(userName);
        } else {
            SessionResponse response = PreferencesStore.getInstance().getUserInfo();
            user = response.cloneUser();
            toolbar.setTitle(user.username);
            loadData(response);
            getData(afterId, user.id);
        }
    }

    public void clear() {
        // Resets paging, then removes items from the end down to index 1 so the header at index 0
        // survives. Going backwards keeps each notified index valid for the items that remain.
        afterId = null;
        isLoadMore = true;
        for (int i = dataList.size() - 1; i > 0; i--) {
            dataList.remove(i);
            mAdapter.notifyItemRemoved(i);
        }
    }

    private void userBanned(boolean isUnBanned) {
        // isUnBanned true means the user is not currently banned, so the menu offers a ban; false
        // offers an unban. Nothing is shown unless the stored roles have ban_user. Callers clear
        // the menu first so the two items do not stack.
        UserRolesResponse userRoles = PreferencesStore.getInstance().getUserRoles();
        boolean banUser = userRoles.ban_user;
        if (banUser) {
            toolbar.setRightIcon(R.mipmap.icon_more_black, R.color.black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
            popupBannedUser = new PopupBannedUser(this, clickListener);
            if (isUnBanned) {
                popupMenu.getMenuInflater().inflate(R.menu.menu_ban_user, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        popupBannedUser.show();
                        return true;
                    }
                });
            } else {
                popupMenu.getMenuInflater().inflate(R.menu.menu_unban_user, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        banAsk(null, false);
                        return true;
                    }
                });
            }
        }
    }

    private void banAsk(final String time, final boolean banned) {
        // time is null for an unban. The negative button only closes the dialog, and the positive
        // button sends the matching request.
        AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (banned) {
                    bannedUserRequest(time);
                } else {
                    unbannedUserRequest();
                }
            }
        })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        if (banned) {
            builder.setTitle(R.string.make_ban);
            builder.setMessage(String.format(getString(R.string.ban_user_ask), userName));
        } else {
            builder.setTitle(R.string.make_unban);
            builder.setMessage(String.format(getString(R.string.unban_user_ask), userName));
        }
        builder.show();
    }

    private void bannedUserRequest(String time) {
        // Sends the user id and end time. On success the menu is cleared and rebuilt with the
        // unban item; on failure the server error code is shown.
        BannedUserRequest request = new BannedUserRequest();
        request.addParams("user_id", user.id);
        request.addParams("end_time", time);
        new RequestLogic.Builder()
                .setTaskId("banned_user-" + user.username)
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            ToastUtil.show(R.string.success);
                            popupMenu.getMenu().clear();
                            userBanned(false);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    private void unbannedUserRequest() {
        // Mirror of bannedUserRequest: on success the menu is rebuilt with the ban item.
        UnBannedUserRequest request = new UnBannedUserRequest();
        request.addParams("user_id", user.id);
        new RequestLogic.Builder()
                .setTaskId("unbanned_user-" + user.username)
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            ToastUtil.show(R.string.success);
                            popupMenu.getMenu().clear();
                            userBanned(true);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    private void getUserInfo(String userId) {
        // On success it replaces user, appends the header and then requests the first topic page.
        // Because clear keeps index 0, the header added just before getData survives. An expired
        // ban_end_ts yields isUnBanned = true, so the ban option is offered. A non-zero respCode
        // leaves the screen unchanged.
        UserInfoRequest request = new UserInfoRequest(userId);
        new RequestLogic.Builder()
                .setTaskId("users info " + userId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        if (result.respCode == 0) {
                            user = result.cloneUser();
                            boolean isUnBanned = StringUtils.isExpired(SystemUtils.getTime(result.ban_end_ts), SystemUtils.getCurrentTime());
                            loadData(result);
                            getData(afterId, result.id);
                            userBanned(isUnBanned);
                        }
                    }
                }).build().execute();
    }


    private void requestUser(String searchText) {
        // Searches by the name (page 1, up to 10 hits) and loads the first hit's id without
        // comparing its name. No hits gives a toast, and the list stays empty.
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value", searchText);
        request.addParams("page", "1");
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("search_user")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    @Override
                    protected void onResponse(SearchUserResponse result) {
                        if (result.respCode == 0) {
                            if (result.users.size() > 0) {
                                getUserInfo(result.users.get(0).id);
                            } else {
                                ToastUtil.show(R.string.not_found_user);
                            }
                        }
                    }
                }).build().execute();
    }

    private void getData(final String id, String userId) {
        // With afterId null this is a fresh load, so everything but the header is dropped first.
        // For example, a page of ten topics ending in id "t10" sets afterId to "t10", and the next
        // call sends after=t10. An empty page appends an EmptyState instead. The footer removal
        // and full refresh run even when respCode is non-zero.
        if (afterId == null) {
            clear();
        }
        UserTopicRequest request = new UserTopicRequest(userId);
        request.addParams("after", id);
        request.addParams("size", "10");
        new RequestLogic.Builder()
                .setTaskId("users topics" + userId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            if (result.topics.size() > 0) {
                                afterId = result.topics.get(result.topics.size() - 1).id;
                                loadData(result.topics);
                            } else {
                                loadData(new EmptyState(R.mipmap.icon_no_topic, getString(R.string.no_topic)));
                            }
                        }
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                    }
                }).build().execute();
    }

    /**
     * isShowFooter lives in OnLoadMoreListener and limits each load to one Footer.
     */
    private OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View v) {
            if (!isShowFooter) {
                isShowFooter = true;
                // A footer is added only after some item exists and only if the last item is not
                // already a footer. The refresh is posted to the view so it runs after the current
                // scroll callback.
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
            // Waits 500 ms before asking for the next page from afterId. Resetting isShowFooter
            // lets the next load show a footer again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(afterId, user.id);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    //更新头像本地监听器
    private Subscription<UpdateUserInfoEvent> updateUserInfoEventSubscription = new Subscription<UpdateUserInfoEvent>() {
        @Override
        public void handleMessage(UpdateUserInfoEvent event) {
            // Only a loaded header of the logged-in user's own profile follows the stored user
            // info; another user's profile, or one whose header has not come yet, stays as it is.
            if (mAdapter != null && !dataList.isEmpty()
                    && ((SessionResponse) dataList.get(0)).id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                // The header object is swapped for the freshly stored info rather than modified in
                // place. The cast relies on index 0 being the header.
                dataList.remove(0);
                dataList.add(0, PreferencesStore.getInstance().getUserInfo());
                mAdapter.notifyItemChanged(0);
                toolbar.setTitle(PreferencesStore.getInstance().getUserInfo().username);
            }
        }
    };
    //话题已读监听器
    private Subscription<TopicReadEvent> topicReadEventSubscription = new Subscription<TopicReadEvent>() {
        @Override
        public void handleMessage(TopicReadEvent event) {
            // Redraws each row whose topic id matches so its read state updates. indexOf finds the
            // row by the same object taken from the loop.
            String topicId = event.topic.id;
            for (Object item : dataList) {
                if (item instanceof Topic) {
                    if (((Topic) item).id.equals(topicId)) {
                        int index = dataList.indexOf(item);
                        mAdapter.notifyItemChanged(index);
                    }
                }
            }
        }
    };
    //删除话题回调
    private Subscription<TopicDeleteEvent> deleteEventSubscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            // Removes only the first topic with the matching id and stops. The loop keeps its
            // copy-on-write snapshot, so the removal does not disturb it.
            String topicId = event.topicId;
            for (Object item : dataList) {
                if (!(item instanceof Topic)) {
                    continue;
                }
                int index = dataList.indexOf(item);
                if (((Topic) item).id.equals(topicId)) {
                    dataList.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    break;
                }
            }
        }
    };
}
