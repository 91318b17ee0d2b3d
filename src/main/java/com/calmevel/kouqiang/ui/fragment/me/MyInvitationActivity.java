/*
 * Shows the user's invitation codes as a paged list. onCreate sets up the toolbar and list, then
 * sends PostMyInvitationRequest. That response, whatever its result, starts the fetch of the first
 * page. Each successful page appends its codes, advances nextPage and stores meta.more, which the
 * scroll listener reads to decide whether to load more. A footer row is shown while a page loads
 * and removed after each response, and tapping a code copies its share URL.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.InvitationViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetMyInvitationRequest;
import com.calmevel.kouqiang.network.request.PostMyInvitationRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.GetMyInvitationResponse;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.Invitation;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyInvitationActivity extends BaseActivity {
    private List<Object> dataList;
    private MoreAdapter mAdapter;
    /**
     * Starts true so the first scroll can ask for more, then follows meta.more from the last
     * successful page.
     */
    private boolean isLoadMore = true;
    /**
     * Advances only after a successful page, so a failed page is asked for again on the next
     * load-more.
     */
    private int nextPage = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invitation);
        SoleToolbar tb = findViewById(R.id.toolbar);
        tb.setTitle(R.string.my_invitation);
        tb.setNavigationIcon(R.mipmap.icon_back);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dataList = new CopyOnWriteArrayList<>();
        RecyclerView mRecyclerView = findViewById(R.id.invitation_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(loadMoreListener);
        mAdapter = new MoreAdapter();
        mAdapter.register(Invitation.class, new InvitationViewType(shareClick));
        mAdapter.useGlobalViewType();
        mAdapter.setData(dataList);
        mRecyclerView.setAdapter(mAdapter);
        postMyInvitation();
    }

    @SuppressWarnings("unchecked")
    private void loadData(Object data) {
        // Appends rows: an ArrayList of codes is spread into separate rows, and anything else,
        // such as a Footer, becomes one row.
        if (data instanceof ArrayList) {
            dataList.addAll((ArrayList<Object>) data);
        } else {
            dataList.add(data);
        }
        MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
    }

    //提交邀请码请求，完成后加载邀请码列表
    private void postMyInvitation() {
        PostMyInvitationRequest request = new PostMyInvitationRequest();
        new RequestLogic.Builder()
                .setTaskId("postMyInvitation")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        // The result of the post is ignored; page nextPage, still 1 here, is
                        // fetched next.
                        getMyInvitation(nextPage);
                    }
                }).build().execute();
    }

    //我的邀请码信息
    private void getMyInvitation(int page) {
        GetMyInvitationRequest request = new GetMyInvitationRequest();
        request.addParams("category", "all");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("getMyInvitation")
                .setListener(new KoalaTaskListener<GetMyInvitationResponse>() {
                    @Override
                    protected void onResponse(GetMyInvitationResponse result) {
                        if (result.respCode == 0) {
                            isLoadMore = result.meta.more;
                            nextPage++;
                            loadData(result.invitation_codes);
                        } else {
                            ErrorInfo.showError(result.respError.code);
                        }
                        // The footer is removed after both success and failure, before the full
                        // refresh.
                        loadMoreListener.removeFooter(dataList);
                        mAdapter.notifyDataSetChanged();
                    }
                }).build().execute();
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean isHasMore() {
            return isLoadMore;
        }

        @Override
        public void showFooter(View view) {
            // isShowFooter stops repeated scroll events from adding more footers. It is set even
            // when the list is empty, and then no footer appears until onLoadMore clears the flag.
            if (isShowFooter) return;
            isShowFooter = true;
            if (dataList.size() <= 0) return;
            // A footer is appended only if the last row is not already one. The refresh is posted
            // to the view, so it runs after the current scroll callback instead of during it.
            if (!(dataList.get(dataList.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                loadData(footer);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onLoadMore(final View view) {
            // After 500 ms the next page is requested and the footer flag is cleared, so a later
            // scroll can show the footer again.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMyInvitation(nextPage);
                    loadMoreListener.isShowFooter = false;
                }
            }, 500);
        }
    };

    private View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String code = (String) view.getTag(R.id.icc_tag_invitation_code);
            // For a code "AB12" this gives the share host followed by "/active?invitation=AB12".
            // StringUtils.copy receives that URL, and the toast shows only the code.
            String shareUrl = NetworkConstants.getInstance().getShareHost() + "/active?invitation=" + code;
            StringUtils.copy(shareUrl, MyInvitationActivity.this);
            ToastUtil.show(String.format(getString(R.string.code_share), code));
        }
    };
}
