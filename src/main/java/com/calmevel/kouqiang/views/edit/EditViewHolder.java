/*
 * The base holder for editor rows. The three constants are view types that match EditData.type,
 * and subclasses record theirs in type.
 */
package com.calmevel.kouqiang.views.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class EditViewHolder extends RecyclerView.ViewHolder {
	public static final int EDIT_TEXT_VIEW = 0;
	public static final int IMAGE_VIEW     = 1;
	public static final int VIDEO_VIEW     = 2;

	public int type;

	public EditViewHolder(View itemView) {
		super(itemView);
	}

}
