/*
 * Debounces keyword input. Each push replaces the stored keyword and restarts a 350 ms wait, so
 * only a keyword left unchanged that long becomes a search event, and only when isHub is false.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.os.Handler;

import com.calmevel.kouqiang.controller.SearchEditEvent;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

public class SearchRunnable implements Runnable {
    private String keyWord;
    private Handler handler = new Handler();
    private boolean isHub = false;

    public SearchRunnable(boolean isHub) {
        this.isHub = isHub;
    }

    public void pushKeyWord(String keyWord) {
        this.keyWord = keyWord;

        // Removing the pending run is what restarts the wait. For example, pushes at 0 and 200 ms
        // lead to one post, at 550 ms.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 350);
    }

    @Override
    public void run() {
        if (!isHub)
            EventBus.getDefault().post(new SearchEditEvent(keyWord));
    }
}
