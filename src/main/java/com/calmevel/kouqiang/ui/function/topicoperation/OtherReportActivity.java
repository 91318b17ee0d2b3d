/*
 * Collects a free-text reason for reporting a topic or reply and posts it to the server. The
 * report type and id arrive as intent extras. A TextWatcher keeps isReady in step with whether the
 * EditText is empty, and the toolbar's commit item checks that flag before calling reports.
 * reports builds a ReportsRequest with the fixed "other" reason plus the typed text, and its
 * listener closes the screen once a response arrives.
 */
package com.calmevel.kouqiang.ui.function.topicoperation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.ReportsRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.ReportS;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.views.SoleToolbar;

public class OtherReportActivity extends BaseActivity {
	/**
	 * Only written by watcher: true while publish_report holds at least one character, so a single
	 * space already counts as input.
	 */
	private boolean isReady;
	private EditText publish_report;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_report);
		// Both extras are put by TopicOperation.reportsDialog under these same keys; type falls
		// back to -1 when the extra is absent.
		final int type = getIntent().getIntExtra("intent_report_type", -1);
		final String id = getIntent().getStringExtra("intent_report_id");
		publish_report= findViewById(R.id.publish_report);
		publish_report.addTextChangedListener(watcher);

		SoleToolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.other);
		toolbar.setNavigationIcon(R.mipmap.icon_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OtherReportActivity.this.finish();
			}
		});
		setMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// With empty input a toast is shown and the screen stays open; otherwise the
				// reason sent is what ReportS maps the "other" label to, the same value the dialog
				// compares against.
				if(isReady) {
					reports(type, id, ReportS.getReportByName(getString(R.string.other)));
				}else {
					ToastUtil.show(R.string.input_null);
				}
				return true;
			}
		});

	}
	private void reports(final int type,String id, String reason) {
		final ReportsRequest request = new ReportsRequest();
		// 4117: topic report, 4118: reply report
		if (type == Constants.TOPIC_REPORT) {
			request.addParams("reportable_type", "Topic");
		} else if (type == Constants.REPLY_REPORT) {
			request.addParams("reportable_type", "Reply");
		}
		// If type matches neither constant, no reportable_type is added and the request carries
		// only the id and the two reasons.
		request.addParams("reportable_id", id);
		request.addParams("reason", reason);
		request.addParams("text_reason",publish_report.getText().toString());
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
						// Runs after both success and error responses, so the screen closes
						// whichever toast is shown.
						OtherReportActivity.this.finish();
					}
				}).build().execute();
	}
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		@Override
		public void afterTextChanged(Editable s) {
			if(s.length() > 0) {
				isReady = true;
			}else {
				isReady = false;
			}
		}
	};
}
