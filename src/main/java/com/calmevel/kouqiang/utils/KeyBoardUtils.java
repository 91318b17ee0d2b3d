/*
 * Hides the soft keyboard using the window token of a view attached to that window.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {

    /**
     * Hides the soft keyboard of the view's window.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard even when it was shown explicitly.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
