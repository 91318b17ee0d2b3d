/*
 * Presents a bottom sheet of reply, copy, report and delete actions for one Replies item and
 * forwards the chosen action, with that item, to a listener. One dialog and one click handler are
 * built in the constructor and reused. Each show call stores the current Replies as a tag on all
 * four option views, and the handler reads it back from whichever view was clicked. show also
 * decides whether the delete option appears, and any click dismisses the dialog.
 */
package com.calmevel.kouqiang.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;

public class PopupReply {
    public interface OnPopReplyClickListener {
        void onReplyClick(Replies replies);
        void onCopyClick(Replies replies);
        void onReportClick(Replies replies);
        void onDeleteClick(Replies replies);
    }

    private OnPopReplyClickListener listener;

    private Dialog dialog;
    private View reply;
    private View copy;
    private View report;
    private View delete;

    public PopupReply(Activity activity, OnPopReplyClickListener l) {
        listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_reply, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item comes from the clicked view's tag under icc_rv_click_id, so it is null
                // if show has never run.
                Replies replies = (Replies) v.getTag(R.id.icc_rv_click_id);
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.popupwindow_reply:
                            listener.onReplyClick(replies);
                            break;
                        case R.id.popupwindow_copy:
                            listener.onCopyClick(replies);
                            break;
                        case R.id.popupwindow_report:
                            listener.onReportClick(replies);
                            break;
                        case R.id.popupwindow_delete:
                            listener.onDeleteClick(replies);
                            break;
                    }
                }
                // Dismisses whether or not a listener exists and whether or not the id matched.
                dismiss();
            }
        };

        reply = view.findViewById(R.id.popupwindow_reply);
        reply.setOnClickListener(onClickListener);
        copy = view.findViewById(R.id.popupwindow_copy);
        copy.setOnClickListener(onClickListener);
        report = view.findViewById(R.id.popupwindow_report);
        report.setOnClickListener(onClickListener);
        delete = view.findViewById(R.id.popupwindow_delete);
        delete.setOnClickListener(onClickListener);
    }

    public void show(Replies replies, boolean isDelete) {
        // Tags are overwritten on every show, so a reused dialog always acts on the item from the
        // latest call.
        reply.setTag(R.id.icc_rv_click_id, replies);
        copy.setTag(R.id.icc_rv_click_id, replies);
        report.setTag(R.id.icc_rv_click_id, replies);
        delete.setTag(R.id.icc_rv_click_id, replies);

        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        // GONE rather than INVISIBLE, so the sheet shrinks and leaves no gap when deletion is not
        // offered.
        if (isDelete) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }

        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
