package com.calmevel.kouqiang.utils;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener for TextViews with link and mention spans: a tap on a ClickableSpan clicks it,
 * any other touch is left to the view (so a row's own click still works).
 */
public class MyLinkMovementMethod implements View.OnTouchListener {

    private static MyLinkMovementMethod instance;

    public static MyLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new MyLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (!(v instanceof TextView) || action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        TextView tv = (TextView) v;
        Layout layout = tv.getLayout();
        if (!(tv.getText() instanceof Spanned) || layout == null) {
            return false;
        }
        int x = (int) event.getX() - tv.getTotalPaddingLeft() + tv.getScrollX();
        int y = (int) event.getY() - tv.getTotalPaddingTop() + tv.getScrollY();
        int line = layout.getLineForVertical(y);
        // A tap past the end of the line is not on its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) tv.getText()).getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(tv);
        }
        return true;
    }
}
