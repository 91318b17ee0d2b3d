/*
 * Offers a bottom sheet of share targets for a topic and hands the clicked target, with the topic,
 * to a listener. Two rows depend on the wechat_app_id metadata key and one on weibo_app_id; the
 * "more" and copy-link rows are always wired. The constructor connects one click handler to all
 * five rows, then reads the app's manifest metadata once and hides the rows whose key is empty.
 * Each show call tags every row with the topic so the handler can read it back, sizes the window
 * to the screen width at the bottom, and any click dismisses the dialog.
 */
package com.calmevel.kouqiang.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.StringUtils;

public class PopupShareView {
    public interface OnPopShareClickListener {
        void onWechatFriendClick(TopicDetailResponse topic);
        void onWechatMomentsClick(TopicDetailResponse topic);
        void onWeiboClick(TopicDetailResponse topic);
        void onMoreClick(TopicDetailResponse topic);
        void onCopyClick(TopicDetailResponse topic);
    }

    private OnPopShareClickListener listener;

    private Dialog dialog;
    private LinearLayout layout_share_wx_friend;
    private LinearLayout layout_share_wx_moment;
    private LinearLayout layout_share_wb;
    private LinearLayout layout_share_more;
    private LinearLayout layout_copy_link;

    public PopupShareView(Activity activity, OnPopShareClickListener l) {
        listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popup_share_view, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when show has not yet tagged the rows.
                TopicDetailResponse topic = (TopicDetailResponse) v.getTag(R.id.icc_rv_click_id);
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.layout_share_wx_friend:
                            listener.onWechatFriendClick(topic);
                            break;
                        case R.id.layout_share_wx_moment:
                            listener.onWechatMomentsClick(topic);
                            break;
                        case R.id.layout_share_wb:
                            listener.onWeiboClick(topic);
                            break;
                        case R.id.layout_share_more:
                            listener.onMoreClick(topic);
                            break;
                        case R.id.layout_copy_link:
                            listener.onCopyClick(topic);
                            break;
                    }
                }
                // Dismisses on every click, including when no listener is set.
                dismiss();
            }
        };

        layout_share_wx_friend = view.findViewById(R.id.layout_share_wx_friend);
        layout_share_wx_friend.setOnClickListener(onClickListener);
        layout_share_wx_moment = view.findViewById(R.id.layout_share_wx_moment);
        layout_share_wx_moment.setOnClickListener(onClickListener);
        layout_share_wb = view.findViewById(R.id.layout_share_wb);
        layout_share_wb.setOnClickListener(onClickListener);
        layout_share_more = view.findViewById(R.id.layout_share_more);
        layout_share_more.setOnClickListener(onClickListener);
        layout_copy_link = view.findViewById(R.id.layout_copy_link);
        layout_copy_link.setOnClickListener(onClickListener);

        // Runs once per instance, so rows hidden here stay hidden for the dialog's whole life;
        // show never makes them visible again.
        MainApplication app = MainApplication.getApp();
        try {
            // GET_META_DATA is needed for metaData to be filled in; the ApplicationInfo is looked
            // up again for each key.
            String wxAppId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            String wbAppId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");

            // One key controls both of its rows: an empty wechat_app_id hides the friend and
            // moment rows together.
            if (StringUtils.isEmpty(wxAppId)) {
                layout_share_wx_friend.setVisibility(View.GONE);
                layout_share_wx_moment.setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(wbAppId)) {
                layout_share_wb.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // If the lookup throws, for example a NullPointerException when the manifest has no
            // metadata bundle, the trace is printed and no row is hidden, because hiding happens
            // only after both reads succeed.
            e.printStackTrace();
        }
    }

    public void show(TopicDetailResponse topic) {
        // Every show replaces the tag on all five rows, so a reused dialog passes on the latest
        // topic.
        layout_share_wx_friend.setTag(R.id.icc_rv_click_id, topic);
        layout_share_wx_moment.setTag(R.id.icc_rv_click_id, topic);
        layout_share_wb.setTag(R.id.icc_rv_click_id, topic);
        layout_share_more.setTag(R.id.icc_rv_click_id, topic);
        layout_copy_link.setTag(R.id.icc_rv_click_id, topic);

        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);

        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
