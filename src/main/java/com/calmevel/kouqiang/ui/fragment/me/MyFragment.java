/*
 * Builds the "me" tab as one RecyclerView list of mixed rows: a space row at index 0, the user
 * header at index 1, then cell rows for starred, drafts and setting, plus an invitation row when
 * that feature is enabled. onViewCreated fills the list in a fixed order: a placeholder Space, the
 * async space-info request that later swaps index 0, the header and cells, the invitation check,
 * then the bind-phone check. Event bus subscriptions live from onViewCreated to onDestroyView and
 * either rebuild the list or replace rows at fixed indexes, so that row order must be kept. Cell
 * taps are routed by comparing each cell's title with localized strings.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.moretype.card.MyCellViewType;
import com.calmevel.kouqiang.moretype.card.MySpacePageViewType;
import com.calmevel.kouqiang.moretype.card.MyUserHeaderViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetMyInvitationRequest;
import com.calmevel.kouqiang.network.request.InvitationRequest;
import com.calmevel.kouqiang.network.request.SpaceInfoRequest;
import com.calmevel.kouqiang.network.response.GetMyInvitationResponse;
import com.calmevel.kouqiang.network.response.InvitationResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.SpaceResponse;
import com.calmevel.kouqiang.network.response.model.MyCell;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.persistence.TopicDatabase;
import com.calmevel.kouqiang.ui.function.login.BindMobileActivity;
import com.calmevel.kouqiang.ui.function.login.SessionEvent;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFragment extends BaseFragment {
    /**
     * Created in onCreateView and handed to the adapter with setData, so changing it changes what
     * the adapter shows. Positions matter: 0 is the space row, 1 the header, and 2 and 3 are
     * starred and drafts when the user has an id.
     */
    private List<Object> dataList;
    private MoreAdapter mAdapter;
    /**
     * Holds the result of the last invitation check; a non-zero respCode resets it to false.
     */
    private boolean isInvitation = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        dataList = new CopyOnWriteArrayList<>();
        RecyclerView mRecyclerView = view.findViewById(R.id.fragment_my_rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A zero change duration lets the rows swapped in place by notifyItemChanged update
        // without the default cross-fade.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        // Space, SessionResponse and MyCell are the row types used here, and they are registered
        // before any loadData call because loadData asserts that every item in the list has a
        // registered view type.
        mAdapter.register(Space.class, new MySpacePageViewType());
        mAdapter.register(SessionResponse.class, new MyUserHeaderViewType());
        mAdapter.register(MyCell.class, new MyCellViewType(myCellClick));
        mAdapter.setData(dataList);
        // Hides the host activity's toolbar; the cast means this fragment only works inside
        // HomeActivity.
        initView();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Each register here is paired with an unregister in onDestroyView, tying the handlers to
        // the view's lifetime.
        EventBus.getDefault().register(sessionEventSubscription);
        EventBus.getDefault().register(updateUserInfoEventSubscription);
        EventBus.getDefault().register(draftUpdateEventSubscription);
        // The placeholder Space must come first so the header lands at index 1, and so
        // getSpaceInfo's remove(0)/add(0) replaces a real row.
        loadData(new Space());
        getSpaceInfo();
        initUserInfo();
        checkInvitation();
        checkIsBindPhone();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(sessionEventSubscription);
        EventBus.getDefault().unregister(updateUserInfoEventSubscription);
        EventBus.getDefault().unregister(draftUpdateEventSubscription);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again, the toolbar is hidden and the invitation and phone checks
        // run again; the list rows themselves are not rebuilt.
        if (!hidden) {
            initView();
            checkInvitation();
            checkIsBindPhone();
        }
    }

    private void initView() {
        HomeActivity homeActivity = (HomeActivity) getActivity();
        homeActivity.getMyToolbar().setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    private void loadData(Object data) {
        if (data instanceof ArrayList) {
            dataList.addAll((ArrayList<Object>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    //我的空间信息
    private void getSpaceInfo() {
        SpaceInfoRequest request = new SpaceInfoRequest();
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("space_info")
                .setListener(new KoalaTaskListener<SpaceResponse>() {
                    @Override
                    protected void onResponse(SpaceResponse result) {
                        // On success the clone replaces the placeholder at index 0 and only that
                        // row is refreshed; any other code shows the error code as a toast.
                        if (result.respCode == 0) {
                            dataList.remove(0);
                            dataList.add(0, result.clone());
                            mAdapter.notifyItemChanged(0);
                        } else {
                            ToastUtil.show(result.respError.code);
                        }
                    }
                }).build().execute();
    }

    private View.OnClickListener myCellClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked cell is read from the view tag; a title that matches none of the four
            // strings does nothing.
            MyCell cell = (MyCell) view.getTag(R.id.icc_tag_user_item);
            if (cell.title.equals(getString(R.string.starred))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FavTopicActivity.class);
                startActivity(intent);
            } else if (cell.title.equals(getString(R.string.drafts))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), DraftsActivity.class);
                startActivity(intent);
            } else if (cell.title.equals(getString(R.string.setting))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
            } else if (cell.title.equals(getString(R.string.invitation))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyInvitationActivity.class);
                startActivity(intent);
            }
        }
    };

    private void checkIsBindPhone() {
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        // The dialog is offered only when the stored user info is not bound to a mobile number and
        // the stored session has an access token; this runs on every showing of the tab.
        if (!userInfo.isBindMobile()) {
            SessionResponse response = PreferencesStore.getInstance().getSessionResponse();
            if (response.access_token != null) {
                unBindDialog(response);
            }
        }
    }

    //查看用户是否启用邀请码功能
    private void checkInvitation() {
        // With no session there is no request, only a full adapter refresh. With a session, a
        // successful response also saves myapp_url.
        if (PreferencesStore.getInstance().getSession() != null) {
            InvitationRequest request = new InvitationRequest();
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("invitation")
                    .setListener(new KoalaTaskListener<InvitationResponse>() {
                        @Override
                        protected void onResponse(InvitationResponse result) {
                            if (result.respCode == 0) {
                                PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                                isInvitation = result.enable_invitation_code;
                            } else {
                                isInvitation = false;
                            }
                            if (isInvitation) {
                                // Any invitation cell already at the end is dropped before
                                // getMyInvitation appends a new one, so repeated checks do not
                                // stack duplicate rows.
                                MyCell cell = (MyCell) dataList.get(dataList.size() - 1);
                                if (cell.title.equals(getString(R.string.invitation))) dataList.remove(cell);
                                getMyInvitation();
                            }
                        }
                    }).build().execute();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    //用户邀请码信息
    private void getMyInvitation() {
        GetMyInvitationRequest request = new GetMyInvitationRequest();
        // Only the first page of ten is requested; it is used for the badge flag, not to list
        // codes.
        request.addParams("category", "all");
        request.addParams("page", String.valueOf(1));
        request.addParams("per_page", String.valueOf(10));
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("getMyInvitation")
                .setListener(new KoalaTaskListener<GetMyInvitationResponse>() {
                    @Override
                    protected void onResponse(GetMyInvitationResponse result) {
                        if (result.respCode == 0) {
                            // For example, remaining "3" gives hasMore true and "0" gives false;
                            // the flag becomes the invitation cell's second argument.
                            boolean hasMore = !result.meta.remaining.equals("0");
                            loadData(new MyCell(getString(R.string.invitation), hasMore));
                            // The new cell was appended, so the last index is the row to refresh.
                            if (!dataList.isEmpty()) mAdapter.notifyItemChanged(dataList.size() - 1);
                        }
                    }
                }).build().execute();
    }

    /**
     * Appends the header, then starred and drafts only when the user id is non-empty, then setting
     * in every case. With no id the list is space, header, setting. The drafts flag comes from
     * TopicDatabase.isHasMore().
     */
    private void initUserInfo() {
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        loadData(userInfo);
        if (!StringUtils.isEmpty(userInfo.id)) {
            loadData(new MyCell(getString(R.string.starred), false));
            loadData(new MyCell(getString(R.string.drafts), TopicDatabase.isHasMore()));
        }
        loadData(new MyCell(getString(R.string.setting), false));
        mAdapter.notifyDataSetChanged();
    }

    private Subscription<SessionEvent> sessionEventSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            // Skips events that arrive while the fragment is detached or before its view is built.
            if (getActivity() == null || mAdapter == null) return;
            // Rebuilds the list in the same order as onViewCreated, but without the invitation and
            // bind-phone checks.
            dataList.clear();
            loadData(new Space());
            getSpaceInfo();
            initUserInfo();
        }
    };

    private Subscription<UpdateUserInfoEvent> updateUserInfoEventSubscription = new Subscription<UpdateUserInfoEvent>() {
        @Override
        public void handleMessage(UpdateUserInfoEvent event) {
            if (getActivity() == null || mAdapter == null) return;
            // Swaps the header at index 1 for the freshly stored user info.
            dataList.remove(1);
            dataList.add(1, PreferencesStore.getInstance().getUserInfo());
            mAdapter.notifyItemChanged(1);
        }
    };

    private Subscription<DraftUpdateEvent> draftUpdateEventSubscription = new Subscription<DraftUpdateEvent>() {
        @Override
        public void handleMessage(DraftUpdateEvent event) {
            // Index 3 is the drafts row, placed after space, header and starred. Without a user id
            // there are no starred and drafts rows, as in initUserInfo.
            if (StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) return;
            dataList.remove(3);
            dataList.add(3, new MyCell(getString(R.string.drafts), TopicDatabase.isHasMore()));
            mAdapter.notifyItemChanged(3);
        }
    };

    /**
     * The positive button opens BindMobileActivity with the session under "intent_session"; the
     * negative button's handler is empty, so it only closes the dialog.
     */
    private void unBindDialog(final SessionResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.unbind_phone);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("intent_session", response);
                intent.setClass(getContext(), BindMobileActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }
}
