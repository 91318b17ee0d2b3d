/*
 * Static helpers that run topic and reply actions against the server and tell the rest of the app
 * through EventBus. Each request goes to RequestLogic with a task id built from the target id, and
 * each listener checks respCode: 0 means success, anything else passes the error code to
 * ErrorInfo.showError. Deleting a reply or a topic first asks in an AlertDialog, while starring,
 * unstarring, closing and reopening send at once. Reporting starts from a choice dialog and either
 * sends directly or hands off to OtherReportActivity for a free-text reason.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.CloseTopicRequest;
import com.calmevel.kouqiang.network.request.DeleteRepliesRequest;
import com.calmevel.kouqiang.network.request.DeleteTopicRequest;
import com.calmevel.kouqiang.network.request.ReopenTopicRequest;
import com.calmevel.kouqiang.network.request.ReportsRequest;
import com.calmevel.kouqiang.network.request.StarredTopicRequest;
import com.calmevel.kouqiang.network.request.UnStarredTopicRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ReportS;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

public class TopicOperation {

	/**
	 * Shows a single-choice list of four report reasons with the first preselected. The choice
	 * only takes effect when the positive button is pressed, so dismissing the dialog sends
	 * nothing. Labels come from the application's resources, while the dialog and the activity
	 * start use the caller's context.
	 */
	public static void reportsDialog(final int type, final String id, final Context context) {
		final String[] items = new String[]{MainApplication.getApp().getString(R.string.porno),
						MainApplication.getApp().getString(R.string.ad),
						MainApplication.getApp().getString(R.string.fraud),
						MainApplication.getApp().getString(R.string.other)};
		// One-element array so the anonymous listeners below can update the selection; it starts
		// at items[0] to match the preselected index 0 passed to setSingleChoiceItems.
		final String[] reportByName = {ReportS.getReportByName(items[0])};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(MainApplication.getApp().getString(R.string.report));
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index into items; tapping the third row, for example,
				// stores the value ReportS maps the fraud label to.
				reportByName[0] = ReportS.getReportByName(items[which]);
			}
		});
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			// Compares mapped values rather than indexes: picking the fourth row (index 3) opens
			// OtherReportActivity with the type and id extras under the keys it reads back, and
			// any other row is sent straight away.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "other" opens a screen for a free-text reason
				if(reportByName[0].equals(ReportS.getReportByName(items[3]))) {
					Intent intent = new Intent();
					intent.setClass(context, OtherReportActivity.class);
					intent.putExtra("intent_report_type", type);
					intent.putExtra("intent_report_id", id);
					context.startActivity(intent);
				}else {
					reports(type, id, reportByName[0]);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Same request as OtherReportActivity.reports but without text_reason, and nothing is closed
	 * on response because no screen belongs to it.
	 */
	private static void reports(final int type, String id, String reason) {
		final ReportsRequest request = new ReportsRequest();
		// 4117: topic report, 4118: reply report
		if (type == Constants.TOPIC_REPORT) {
			request.addParams("reportable_type", "Topic");
		} else if (type == Constants.REPLY_REPORT) {
			request.addParams("reportable_type", "Reply");
		}
		request.addParams("reportable_id", id);
		request.addParams("reason", reason);
		new RequestLogic.Builder()
				.setTaskId("reports" + id)
				.setRequest(request)
				.setListener(new KoalaTaskListener<GeneralResponse>() {
					@Override
					protected void onResponse(GeneralResponse result) {
						if (result.respCode == 0) {
							ToastUtil.show(R.string.repost_success);
						} else {
							ErrorInfo.showError(result.respError.code);
						}
					}
				}).build().execute();
	}

	/**
	 * The request is only sent from the positive button. On success ReplyDeleteEvent is posted
	 * with the same id before the toast, and the caller's activity stays open, unlike in
	 * deleteTopic.
	 */
	public static void deleteReply(final String id, final Activity activity) {


		new AlertDialog.Builder(activity)
				.setMessage(R.string.delete_reply_ask)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeleteRepliesRequest request = new DeleteRepliesRequest(id);
						new RequestLogic.Builder()
								.setTaskId("delete_replies" + id)
								.setRequest(request)
								.setListener(new KoalaTaskListener<GeneralResponse>() {
									@Override
									protected void onResponse(GeneralResponse result) {
										if (result.respCode == 0) {
											EventBus.getDefault().post(new ReplyDeleteEvent(id));
											ToastUtil.show(R.string.delete_success);
										} else {
											ErrorInfo.showError(result.respError.code);
										}
									}
								}).build().execute();
					}
				})
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					// Empty handler: the button only dismisses the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/******************************topic*********************************/
	public static void favoriteTopic(String topicId) {
		// Sent without confirmation; the success event holds only true, so subscribers cannot tell
		// from the event which topic was starred.
		StarredTopicRequest request = new StarredTopicRequest();
		request.addParams("topic_id", topicId);
		new RequestLogic.Builder()
				.setTaskId("starred topics " + topicId + " reactions_count")
				.setRequest(request)
				.setListener(new KoalaTaskListener<GeneralResponse>() {
					@Override
					protected void onResponse(GeneralResponse result) {
						if (result.respCode == 0) {
							EventBus.getDefault().post(new TopicFavoriteEvent(true));
						} else {
							ErrorInfo.showError(result.respError.code);
						}
					}
				}).build().execute();
	}

	public static void unfavoriteTopic(String topicId) {
		// Mirror of favoriteTopic with the unstar request and false in the event; its task id
		// differs only by the leading "un" prefix.
		UnStarredTopicRequest request = new UnStarredTopicRequest();
		request.addParams("topic_id", topicId);
		new RequestLogic.Builder()
				.setTaskId("un starred topics " + topicId + " reactions_count")
				.setRequest(request)
				.setListener(new KoalaTaskListener<GeneralResponse>() {
					@Override
					protected void onResponse(GeneralResponse result) {
						if (result.respCode == 0) {
							EventBus.getDefault().post(new TopicFavoriteEvent(false));
						} else {
							ErrorInfo.showError(result.respError.code);
						}
					}
				}).build().execute();
	}

	/**
	 * On success posts TopicDeleteEvent, shows a toast, then finishes the passed activity; on
	 * error the activity stays open.
	 */
	public static void deleteTopic(final String topicId, final Activity activity) {


		new AlertDialog.Builder(activity)
				.setMessage(R.string.delete_topic_ask)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeleteTopicRequest request = new DeleteTopicRequest(topicId);
						new RequestLogic.Builder()
								.setTaskId("deleteTopic" + topicId)
								.setRequest(request)
								.setListener(new KoalaTaskListener<GeneralResponse>() {
									@Override
									protected void onResponse(GeneralResponse result) {
										if (result.respCode == 0) {
											EventBus.getDefault().post(new TopicDeleteEvent(topicId));
											ToastUtil.show(R.string.delete_success);
											activity.finish();
										} else {
											ErrorInfo.showError(result.respError.code);
										}
									}
								}).build().execute();
					}
				})
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).
				show();
	}

	/**
	 * Sends right away and posts TopicCloseEvent(true) on success; the event carries no topic id.
	 */
	public static void closeTopic(String topicId) {
		CloseTopicRequest request = new CloseTopicRequest();
		request.addParams("topic_id", topicId);
		new RequestLogic.Builder()
				.setRequest(request)
				.setTaskId("close_topic_" + topicId)
				.setListener(new KoalaTaskListener<GeneralResponse>() {
					@Override
					protected void onResponse(GeneralResponse result) {
						if (result.respCode == 0) {
							EventBus.getDefault().post(new TopicCloseEvent(true));
						} else {
							ErrorInfo.showError(result.respError.code);
						}
					}
				}).build()
				.execute();
	}

	/**
	 * Counterpart of closeTopic: it posts TopicCloseEvent(false), so the same subscribers can
	 * switch the state back.
	 */
	public static void reOpenTopic(String topicId) {
		ReopenTopicRequest request = new ReopenTopicRequest();
		request.addParams("topic_id", topicId);
		new RequestLogic.Builder()
				.setRequest(request)
				.setTaskId("reOpen_topic_" + topicId)
				.setListener(new KoalaTaskListener<GeneralResponse>() {
					@Override
					protected void onResponse(GeneralResponse result) {
						if (result.respCode == 0) {
							EventBus.getDefault().post(new TopicCloseEvent(false));
						} else {
							ErrorInfo.showError(result.respError.code);
						}
					}
				})
				.build()
				.execute();
	}
}
