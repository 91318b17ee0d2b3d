/*
 * An EditText whose one-argument constructor sets blue text, the bg background and the large text
 * size in code, while the XML constructors leave styling to attributes.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

public class VideoEditText extends EditText {


	public VideoEditText(Context context) {
		super(context);
		setTextColor(context.getResources().getColor(R.color.blue));
		setBackgroundResource(R.color.bg);
		// getDimension already returns pixels, so the size is set in PX units to avoid scaling it
		// a second time.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getApp().getResources().getDimension(R.dimen.text_size_large));

	}

	public VideoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
