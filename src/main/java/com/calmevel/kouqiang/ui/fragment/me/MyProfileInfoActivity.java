/*
 * Shows the signed-in user's profile as a list: a header row for the avatar, then, when a session
 * exists, a divider and rows for username and bio. initProfile builds the rows from the user info
 * in PreferencesStore, and a MoreAdapter renders them, choosing a view type by each item's class.
 * Tapping the header opens the avatar editor, and tapping a row opens the name or bio editor with
 * the current value as an extra. An UpdateUserInfoEvent on the EventBus rebuilds the list from the
 * stored user info.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.CreateBoardHeaderViewType;
import com.calmevel.kouqiang.moretype.card.UserListItemViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.UserListItem;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyProfileInfoActivity extends BaseActivity {

    private MoreAdapter mAdapter;
    /**
     * User info from the last initProfile call; the header click reads its avatar url from here.
     */
    private SessionResponse session;
    /**
     * The adapter is given this same list, so initProfile changes it in place and then only calls
     * notifyDataSetChanged.
     */
    private List<Object> dataList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info);

        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        dataList = new CopyOnWriteArrayList<>();
        SoleToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(getString(R.string.profile_info));
        myToolbar.setNavigationIcon(R.mipmap.icon_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.profile_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // The item's class decides the row: a UserListItem becomes a tappable cell, and a
        // SessionResponse becomes the avatar header.
        mAdapter.register(UserListItem.class, new UserListItemViewType(cellClick));
        mAdapter.register(SessionResponse.class, new CreateBoardHeaderViewType(headerClick));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setData(dataList);

        initProfile();
        // Registered after the first build of the list; the matching unregister is in onDestroy.
        EventBus.getDefault().register(updateUserInfoEventSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(updateUserInfoEventSubscription);
    }

    private void initProfile() {
        dataList.clear();
        session = PreferencesStore.getInstance().getUserInfo();
        // A new SessionResponse is used only as the header item. Its username field holds the
        // header label text, not the user's name, and its avatar is the stored one.
        SessionResponse response = new SessionResponse();
        response.username = getString(R.string.make_avatar);
        response.avatar = session.avatar;
        String name = session.username;

        dataList.add(response);
        // Without a session only the header row is listed.
        if (PreferencesStore.getInstance().getSession() != null) {
            // getDimension turns the 20dp margin into pixels; the divider gets that value and the
            // bg color.
            dataList.add(new Division(getResources().getDimension(R.dimen.margin_20dp), R.color.bg));
            dataList.add(new UserListItem(getString(R.string.username), Gravity.START, name));
            dataList.add(new UserListItem(getString(R.string.bio), Gravity.START, session.bio));
        }
        mAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener headerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(MyProfileInfoActivity.this, MyProfileAvatarActivity.class);
            intent.putExtra("intent_avatar", session.avatar.url);
            startActivity(intent);
        }
    };

    private View.OnClickListener cellClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows are told apart by comparing the item title with the same string resources
            // initProfile used, so those two titles must stay different.
            UserListItem item = (UserListItem) v.getTag(R.id.icc_tag_user_item);
            if (item.title.equals(getString(R.string.username))) {
                Intent intent = new Intent();
                intent.setClass(MyProfileInfoActivity.this, MyProfileNameActivity.class);
                intent.putExtra("intent_userName", item.rightInfo);
                startActivity(intent);
            } else if (item.title.equals(getString(R.string.bio))) {
                Intent intent = new Intent();
                intent.setClass(MyProfileInfoActivity.this, MyProfileBioActivity.class);
                intent.putExtra("intent_bio", item.rightInfo);
                startActivity(intent);
            }
        }
    };

    /**
     * Rebuilds the whole list on each event; it does not read the event's contents.
     */
    Subscription<UpdateUserInfoEvent> updateUserInfoEventSubscription = new Subscription<UpdateUserInfoEvent>() {
        @Override
        public void handleMessage(final UpdateUserInfoEvent event) {
            initProfile();
        }
    };
}
