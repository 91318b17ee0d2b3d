/*
 * Keeps the ordered EditData items of a rich post, which are text, image and video, and it starts
 * with one empty text item. Adding media puts a media item plus a following text item either at
 * the end or after the focused text item, and it splits that item's text at the cursor. The shared
 * textChangeListener tracks focusPosition, the last focused editText and the focused item's text.
 * It also merges items when backspace is pressed at the start of a text. focusRequest is set by
 * setFocus and by merges, and onBindViewHolder uses it to focus that row when it is rebound.
 */
package com.calmevel.kouqiang.views.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.ImageUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class EditAdapter extends RecyclerView.Adapter<EditViewHolder>{
	private List<EditData> list;
	private OnComponentAdapterListener listener;
	private Context context;
	private EditText editText;
	private TextWatcher watcher;

	public EditAdapter(Context c, OnComponentAdapterListener l) {
		listener = l;
		context = c;
		list = new ArrayList<>();
		EditData editData = new EditData(EditViewHolder.EDIT_TEXT_VIEW);
		list.add(editData);
	}

	public void init(List<EditData> l) {
		list.clear();
		list.addAll(l);
		notifyDataSetChanged();
	}

	public void addImage(String path) {
		addItem(EditViewHolder.IMAGE_VIEW, path);
	}

	/**
	 * A video link goes in the same way, as a VIDEO_VIEW item followed by a text item.
	 */
	public void addVideo(String url) {
		addItem(EditViewHolder.VIDEO_VIEW, url);
	}

	private void addItem(int type, String path) {
		// A sole text item is bound full-height with a hint, so it is rebound here to switch to
		// wrap-content and no hint once more items follow.
		if (list.size() == 1) {
			notifyItemChanged(0);
		}

		// Any pending focus request is cleared so that rebinds during insertion do not grab focus.
		// listener.changed then sets the new target.
		focusRequest = -1;
		if (focusPosition == -1) {
			EditData imageData = new EditData(type);
			imageData.url = path;
			this.list.add(getItemCount(), imageData);
			notifyItemInserted(getItemCount());
			this.list.add(getItemCount(), new EditData(EditViewHolder.EDIT_TEXT_VIEW));
			notifyItemInserted(getItemCount());
			listener.changed(getItemCount());

		} else {
			if (editText != null) {
				int start = editText.getSelectionStart();
				// cursor inside the text: split it around the inserted image
				if (start != editText.getText().length()) {
					String string = editText.getText().toString();
					list.get(focusPosition).str = string.substring(0, start);
					notifyItemChanged(focusPosition);
					EditData imageData = new EditData(type);
					imageData.url = path;
					list.add(focusPosition + 1, imageData);
					notifyItemInserted(focusPosition + 1);
					EditData editData = new EditData(EditViewHolder.EDIT_TEXT_VIEW);
					editData.str = string.substring(start, editText.getText().length());
					list.add(focusPosition + 2, editData);
					notifyItemInserted(focusPosition + 2);
					listener.changed(focusPosition + 2);
					focusPosition = focusPosition + 2;
					return;
				}
			}
			EditData imageData = new EditData(type);
			imageData.url = path;
			list.add(focusPosition + 1, imageData);
			notifyItemInserted(focusPosition + 1);
			list.add(focusPosition + 2, new EditData(EditViewHolder.EDIT_TEXT_VIEW));
			notifyItemInserted(focusPosition + 2);
			listener.changed(focusPosition + 2);
			focusPosition = focusPosition + 2;
		}
	}


	/**
	 * This is the position of the text item last reported as focused. It starts at 0, the initial
	 * text item.
	 */
	private int focusPosition = 0;
	/**
	 * This is the position to focus at its next bind, or -1 for none.
	 */
	private int focusRequest = -1;
	private TextViewHolder.OnTextChangeListener textChangeListener = new TextViewHolder.OnTextChangeListener() {
		@Override
		public void onTextChanged(int position, String str) {
			// Only the focused position's text is stored, so text events from other positions are
			// dropped, such as setText during binding. The stored text is already trimmed by
			// TextViewHolder.
			if (focusPosition == position) {
				list.get(position).str = str;
			}
		}

		@Override
		public void onFocusChanged(int position, FixEditText editText) {
			focusPosition = position;
			EditAdapter.this.editText = editText;
		}

		@Override
		public void onDeleteFront(int position, FixEditText editText) {
			// merge this text into the text before the preceding image and drop both items
			if (list.size() >= 3 && position >= 2) {
				if (!StringUtils.isEmpty(editText.getText().toString())) {
					EditData editData = list.get(position - 2);
					editData.str = editData.str + "\n";
					editData.str = editData.str + editText.getText().toString();
				}
				list.remove(position);
				notifyItemRemoved(position);
				list.remove(position - 1);
				notifyItemRemoved(position - 1);
				focusRequest = position - 2;
				listener.changed(focusRequest);
				notifyItemChanged(focusRequest);
			}
		}

		@Override
		public void onSetHint() {
			// Rebinding item 0 makes onBindViewHolder re-check whether the hint applies.
			notifyItemChanged(0);
		}
	};

	@Override
	public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The watcher is attached only to text views created after setTextWatcher. Unknown view
		// types return null.
		if (viewType == EditViewHolder.EDIT_TEXT_VIEW) {
			FixEditText text = new FixEditText(context);
			if (watcher != null) {
				text.addTextChangedListener(watcher);
			}
			return new TextViewHolder(text, textChangeListener);

		} else if (viewType == EditViewHolder.IMAGE_VIEW) {
			return new ImageViewHolder(new SimpleDraweeView(context));
		} else if (viewType == EditViewHolder.VIDEO_VIEW) {
			// A plain line showing the video link.
			return new EditViewHolder(new TextView(context)) {
			};
		}
		return null;
	}

	public void setFocus(int position) {
		focusRequest = position;
		notifyItemChanged(focusRequest);
	}

	@Override
	public void onBindViewHolder(EditViewHolder holder, int position) {
		switch (getItemViewType(position)) {
		case EditViewHolder.EDIT_TEXT_VIEW:
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)
					((TextViewHolder)holder).editText.getLayoutParams();
			if (lp == null) {
				lp = new RecyclerView.LayoutParams(context.getResources().getDisplayMetrics().widthPixels,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
			// A lone first text item fills the editor's height, and all other text items wrap
			// their content.
			if (list.size() == 1 && position == 0) {
				lp.height = RecyclerView.LayoutParams.MATCH_PARENT;
			} else {
				lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
			}
			((TextViewHolder)holder).editText.setLayoutParams(lp);
			((TextViewHolder)holder).editText.setText(list.get(position).str);
			((TextViewHolder)holder).editText.setTag(list.get(position));
			if (position == 0 && list.size() == 1 && TextUtils.isEmpty(list.get(0).str)) {
				((TextViewHolder)holder).editText.setHint(R.string.hint_publish_topic_desc);
			} else {
				((TextViewHolder)holder).editText.setHint("");
			}
			// focusRequest stays set after this, so later rebinds of the same position request
			// focus again until the value is replaced.
			if (focusRequest >= 0 && focusRequest == position) {
				((TextViewHolder)holder).editText.requestFocus();
			}
			break;

		case EditViewHolder.IMAGE_VIEW:
			EditData data = list.get(position);
			// local file: decode a sampled bitmap and size the view to the screen width
			if (!data.url.startsWith("http") && !data.url.startsWith("file")) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(data.url, opts);
				opts.inSampleSize = ImageUtil.computeSampleSize(opts, -1, DisplayMetricsTools.getWidthPixels() * DisplayMetricsTools.getHeightPixels());
				opts.inJustDecodeBounds = false;
				try {
					Bitmap bmp = BitmapFactory.decodeFile(data.url, opts);
					((ImageViewHolder)holder).imageView.setImageBitmap(bmp);
				} catch (OutOfMemoryError e) {
				}
				float w = opts.outWidth;
				float h = opts.outHeight;
				lp = (RecyclerView.LayoutParams)((ImageViewHolder)holder).imageView.getLayoutParams();
				// The width is the screen width minus two horizontal margins, and the height keeps
				// the aspect ratio. With a 1080 screen and 30 margins the width is 1020, so a
				// 2000×1000 image gets height 510, and both values are saved into the item.
				int viewWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - 2 * context.getResources().getDimension(R.dimen.horizontal_margin));
				int viewHeight = (int) (viewWidth * (h / w));
				if (lp == null) {
					lp = new RecyclerView.LayoutParams(viewWidth, viewHeight);
				} else {
					lp.width = viewWidth;
					lp.height = viewHeight;
				}
				data.width = viewWidth;
				data.height = viewHeight;
			} else {
				// URI items are sized from the width and height already in the item, which are 0
				// unless set earlier.
				lp = (RecyclerView.LayoutParams)((ImageViewHolder)holder).imageView.getLayoutParams();
				((ImageViewHolder)holder).imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				if (lp == null) {
					lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
							RecyclerView.LayoutParams.WRAP_CONTENT);
				}
				lp.width = data.width;
				lp.height = data.height;
				((ImageViewHolder)holder).imageView.setImageURI(data.url);
			}
			((ImageViewHolder)holder).imageView.setLayoutParams(lp);
			break;

		case EditViewHolder.VIDEO_VIEW:
			((TextView) holder.itemView).setText(list.get(position).url);
			break;

		default:
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// EditData.type holds the same values as the EditViewHolder view-type constants.
		return list.get(position).type;
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public EditData getItem(int position) {
		// This returns the stored object itself, so changes to it show at its next bind.
		return list.get(position);
	}

	/**
	 * The watcher is added to every text item created from now on.
	 */
	public void setTextWatcher(TextWatcher w) {
		watcher = w;
	}

	/**
	 * Inserts at the cursor of the last focused text item.
	 */
	public void insertText(String text) {
		// Nothing happens until some text item has gained focus.
		if (editText != null) {
			editText.getText().insert(editText.getSelectionStart(), text);
		}
	}



	/**
	 * Receives a position to scroll to and focus after items are added or merged.
	 */
	public interface OnComponentAdapterListener {
		void changed(int position);
	}

}
