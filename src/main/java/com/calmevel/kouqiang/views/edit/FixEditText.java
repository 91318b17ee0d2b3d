/*
 * Adds nothing to EditText: its three constructors pass their arguments straight through, so it
 * behaves as a stock EditText.
 */
package com.calmevel.kouqiang.views.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text cell of the rich editor.
 */
public class FixEditText extends EditText {

    public FixEditText(Context context) {
        super(context);
    }

    public FixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
