/*
 * Lists applications to join the team, with page-number paging, pull-to-refresh and two actions
 * per row. Tapping a row opens a confirm dialog; confirming calls approveRequest, and on success
 * updateInfo marks that row "approved" in place. Long-pressing a row opens a custom dialog whose
 * delete action calls deleteRequest, which removes the row once the server agrees. The rows are
 * JoinSpace objects in dataList. nextPage counts the pages loaded so far, and isLoadMore mirrors
 * the server's meta.more flag. Refresh and scroll-paging both go through requestJoinMessage.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.JoinSpacePeopleViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.AllowJoinSpaceRequest;
import com.calmevel.kouqiang.network.request.DeleteJoinSpaceRequest;
import com.calmevel.kouqiang.network.request.JoinSpaceRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.JoinSpaceResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.MyToolbar;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 申请入队
 */
public class JoinSpacePeopleActivity extends BaseActivity {

    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * Receives dataList through setData and is notified after every change to the rows.
     */
    private MoreAdapter mAdapter;
    /**
     * A CopyOnWriteArrayList, so deleteRequest can remove an element while iterating without a
     * ConcurrentModificationException.
     */
    private List<Object> dataList;
    /**
     * The page number to request next. It starts at 1, grows only when a page returns items, and
     * is reset to 1 by refresh.
     */
    private int nextPage = 1;
    /**
     * Set from meta.more on each successful response and read by the scroll listener to decide
     * whether to page further.
     */
    private boolean isLoadMore = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_space_people);
        MyToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setConfig("title");
        myToolbar.setTitle(getString(R.string.join_request));
        myToolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dataList = new CopyOnWriteArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.fragment_notification_sr);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(loadMoreListener);
        mAdapter = new MoreAdapter();
        mAdapter.useGlobalViewType();
        // Both listeners read the row's JoinSpace from the R.id.icc_tag_join_space tag on the
        // clicked view.
        mAdapter.register(JoinSpace.class, new JoinSpacePeopleViewType(longClickListener,acceptClick));
        mAdapter.setData(dataList);
        recyclerView.setAdapter(mAdapter);
        // The spinner is shown and page 1 is requested before the refresh listener is attached,
        // because setRefreshing alone does not start a load.
        refreshLayout.setRefreshing(true);
        requestJoinMessage(nextPage);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the rows and resets paging to page 1 before reloading.
                dataList.clear();
                mAdapter.notifyDataSetChanged();
                nextPage = 1;
                isLoadMore = true;
                requestJoinMessage(nextPage);
            }
        });
    }

    /**
     * Ignores a view with no tag. Otherwise it asks for confirmation, with the applicant's
     * username in the title, and approves by request id only on the positive button.
     */
    private View.OnClickListener acceptClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final JoinSpace joinSpace = (JoinSpace) v.getTag(R.id.icc_tag_join_space);
            if (joinSpace == null){
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(JoinSpacePeopleActivity.this);
            builder.setTitle(getString(R.string.accept_info,joinSpace.user.username));
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    approveRequest(joinSpace.id);
                }
            });
            // The negative button only closes the dialog.
            builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    };

    /**
     * Returns true in both branches, so the long press is consumed and does not also count as a
     * tap.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            JoinSpace joinSpace = (JoinSpace) v.getTag(R.id.icc_tag_join_space);
            if (joinSpace == null){
                return true;
            }
            // Shows the custom dialog offering deletion for this application.
            editClick(joinSpace);
            return true;
        }
    };

    /**
     * Same footer and paging logic as the scroll listener in InformFragment, but it pages by
     * nextPage instead of an id cursor.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View view) {
            // isShowFooter allows one footer per paging cycle, and the footer is added only after
            // a non-empty list whose last row is not already a Footer.
            if (!isShowFooter) {
                isShowFooter = true;
                if (dataList.size() > 0 && (!(dataList.get(dataList.size() - 1) instanceof Footer))) {
                    Footer footer = new Footer();
                    loadData(footer);
                    // The notify is posted so it runs after the current scroll callback instead of
                    // inside it.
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
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Requests the page after the last non-empty one, then allows a footer again
                    // for the next scroll.
                    requestJoinMessage(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            },500);
        }
    };

    /**
     * A List is flattened into rows and anything else becomes one row. Every element's class is
     * then checked for registration before the adapter is notified.
     */
    private void loadData(Object o){
        if (o instanceof List) {
            dataList.addAll((List<?>) o);
        } else {
            dataList.add(o);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 战队申请
     */
    private void requestJoinMessage(final int page){
        // Requests 10 applications per page, starting at the given page number.
        JoinSpaceRequest request = new JoinSpaceRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("join-space-request")
                .setRequest(request)
                .setListener(new KoalaTaskListener<JoinSpaceResponse>() {
                    @Override
                    protected void onResponse(JoinSpaceResponse result) {
                        if (result.respCode == 0){
                            // nextPage advances only on a non-empty page. For example, after pages
                            // 1 and 2 it is 3, and an empty page 3 leaves it at 3 while meta.more
                            // decides whether paging stops.
                            isLoadMore = result.meta.more;
                            if (!result.requests.isEmpty()){
                                nextPage = nextPage+1;
                                loadData(result.requests);
                            }
                        }else {
                            // Shows the error for its code and leaves existing rows untouched.
                            ErrorInfo.showError(result.respError.code);
                        }
                        // Runs after success or failure: removes any footer, refreshes the list
                        // and stops the spinner.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    /**
     * 允许加入战队
     */
    private void approveRequest(final String requestId){
        // Sends an approval for one application id.
        AllowJoinSpaceRequest request = new AllowJoinSpaceRequest(requestId);
        new RequestLogic.Builder()
                .setTaskId("allow-join-space-request")
                .setRequest(request)
                .setListener(new KoalaTaskListener<JoinSpaceResponse>() {
                    @Override
                    protected void onResponse(JoinSpaceResponse result) {
                        // On success only the local row is changed, by setting its state to
                        // "approved"; the list is not reloaded.
                        if (result.respCode == 0){
                            //更新该对象的信息
                            updateInfo(requestId,"approved");
                        }else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * 删除对方的申请(长按)
     */
    private void deleteRequest(final String requestId){
        // Sends a deletion for one application id.
        DeleteJoinSpaceRequest request = new DeleteJoinSpaceRequest(requestId);
        new RequestLogic.Builder()
                .setTaskId("deject-join-space-request")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0){
                            // Scans for the first JoinSpace row with a matching id and skips other
                            // row types such as a Footer. It removes that row by index and stops.
                            // If no row matches, nothing changes.
                            Iterator iterator = dataList.iterator();
                            while (iterator.hasNext()){
                                Object object = iterator.next();
                                if (object instanceof JoinSpace){
                                    if (!((JoinSpace) object).id.equals(requestId)){
                                        continue;
                                    }
                                    int index = dataList.indexOf(object);
                                    dataList.remove(index);
                                    // notifyItemRemoved uses the index taken just before removal,
                                    // so only that row animates out.
                                    mAdapter.notifyItemRemoved(index);
                                    break;
                                }
                            }
                        }else {
                            ErrorInfo.showError(result.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    /**
     * Changes the state of the first JoinSpace row whose id matches and refreshes only that
     * position. Other row types, and ids with no match, are left alone.
     */
    private void updateInfo(String joinId,String state){
        for (Object object:dataList) {
            if (object instanceof JoinSpace){
                if (((JoinSpace) object).id.equals(joinId)){
                    ((JoinSpace) object).state = state;
                    int index = dataList.indexOf(object);
                    mAdapter.notifyItemChanged(index);
                    return;
                }
            }
        }
    }

    private void editClick(final JoinSpace joinSpace){
        // show() comes before setContentView so that the dialog's own layout is installed first
        // and then replaced by the custom one.
        final AlertDialog alertDialog = new AlertDialog.Builder(this,R.style.DialogStyle).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.widget_view_join_request);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the screen width minus 80 dp. Combined with centre gravity, this leaves a
        // 40 dp margin on each side, and the background is dimmed to half.
        lp.width = DisplayMetricsTools.getWidthPixels()- DisplayMetricsTools.dp2px(80);
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        MyTextView delete = window.findViewById(R.id.delete_title);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the delete and closes the dialog at once, without waiting for the
                // response. The row disappears only if the server reports success.
                deleteRequest(joinSpace.id);
                alertDialog.dismiss();
            }
        });
    }
}
