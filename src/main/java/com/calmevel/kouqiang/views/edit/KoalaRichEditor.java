/*
 * Inflates layout_rich_editor into this RelativeLayout and drives its RecyclerView with a vertical
 * LinearLayoutManager and an EditAdapter. Its public methods forward to that adapter. As the
 * adapter's listener, it scrolls to each reported position and marks that position for focus. The
 * one- and two-argument constructors chain to the three-argument one, so initView runs once per
 * instance.
 */
package com.calmevel.kouqiang.views.edit;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;

import java.util.List;

public class KoalaRichEditor extends RelativeLayout implements EditAdapter.OnComponentAdapterListener {
	public KoalaRichEditor(Context context) {
		this(context, null);
	}

	public KoalaRichEditor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private RecyclerView recyclerView;
	private EditAdapter adapter;

	public KoalaRichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		View root = View.inflate(context, R.layout.layout_rich_editor, this);
		recyclerView = root.findViewById(R.id.id_edit_component);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new EditAdapter(context, this);
		recyclerView.setAdapter(adapter);
	}

	public void addImage(String url) {
		adapter.addImage(url);
	}

	public void addVideo(String url) {
		adapter.addVideo(url);
	}

	public void setTextWatcher(TextWatcher watcher) {
		adapter.setTextWatcher(watcher);
	}

	public void insertText(String text) {
		adapter.insertText(text);
	}

	public int getItemCount() {
		return adapter.getItemCount();
	}

	public EditData getItem(int position) {
		return adapter.getItem(position);
	}

	public void init(List<EditData> list) {
		adapter.init(list);
	}

	@Override
	public void changed(int position) {
		// The scroll comes first so the row can come into view. setFocus then rebinds it, and the
		// bind requests focus for it.
		recyclerView.smoothScrollToPosition(position);
		adapter.setFocus(position);
	}
}
