/*
 * Wraps a FixEditText as a text row and turns its key, focus and text events into
 * OnTextChangeListener calls, each tagged with the row's current adapter position.
 */
package com.calmevel.kouqiang.views.edit;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class TextViewHolder extends EditViewHolder {

	FixEditText editText;
	private OnTextChangeListener listener;

	public TextViewHolder(FixEditText itemView, OnTextChangeListener listener) {
		super(itemView);
		type = EDIT_TEXT_VIEW;
		editText = itemView;
		this.listener = listener;
		itemView.setGravity(Gravity.TOP);
		itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
		itemView.setOnKeyListener(keyListener);
		itemView.setOnFocusChangeListener(onFocusChangeListener);
		itemView.addTextChangedListener(textWatcher);
	}

	/**
	 * On key down, backspace with the cursor at 0 asks the adapter to merge this row into the text
	 * before the preceding item. On key up, backspace in an empty or whitespace-only first row
	 * asks for a rebind so the hint can return. The listener returns false, so the EditText still
	 * handles the key itself.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			int start = editText.getSelectionStart();
			if (start == 0 && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
				listener.onDeleteFront(getAdapterPosition(), editText);
			}
			if (TextUtils.isEmpty(editText.getText().toString().trim()) && keyCode == KeyEvent.KEYCODE_DEL && getAdapterPosition() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
				listener.onSetHint();
			}
			return false;
		}
	};
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof EditText) {
				if (hasFocus) {
					((EditText) v).addTextChangedListener(textWatcher);
					// Reporting focus tells the adapter which row and view to use for media
					// inserts and for insertText.
					listener.onFocusChanged(getAdapterPosition(), editText);
					CharSequence text = editText.getText();
					if (text != null) {
						// EditText holds its text as an Editable, which is Spannable, so the
						// cursor can be moved to the end when focus is gained.
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}
				}
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The trimmed text is reported on every edit, and the adapter keeps it only for the
			// focused position.
			listener.onTextChanged(getAdapterPosition(), editText.getText().toString().trim());
		}
	};

	public interface OnTextChangeListener {
		void onTextChanged(int position, String str);

		void onFocusChanged(int position, FixEditText editText);

		void onDeleteFront(int position, FixEditText editText);

		void onSetHint();
	}
}
