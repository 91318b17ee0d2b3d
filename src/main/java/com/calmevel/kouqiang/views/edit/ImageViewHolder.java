/*
 * The holder for image rows, keeping its SimpleDraweeView root as imageView and marking itself
 * IMAGE_VIEW.
 */
package com.calmevel.kouqiang.views.edit;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewHolder extends EditViewHolder {
	public SimpleDraweeView imageView;

	public ImageViewHolder(SimpleDraweeView itemView) {
		super(itemView);
		type = IMAGE_VIEW;
		imageView = itemView;
	}
}
