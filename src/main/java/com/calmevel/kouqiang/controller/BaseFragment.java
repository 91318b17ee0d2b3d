/*
 * Base fragment that adds a slide-in transition to every activity launched from a fragment. It
 * also has a helper that attaches a menu and its click listener to the custom toolbar.
 */
package com.calmevel.kouqiang.controller;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.views.SoleToolbar;

public abstract class BaseFragment extends Fragment {

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Only an explicit intent for PublishBoardContentActivity slides in from the bottom;
        // implicit intents and all other targets slide in from the right. The 0 gives the outgoing
        // screen no animation.
        if (intent.getComponent() != null && PublishBoardContentActivity.class.getName().equals(intent.getComponent().getClassName()))
            getActivity().overridePendingTransition(R.anim.start_slide_in_bottom, 0);
        else
            getActivity().overridePendingTransition(R.anim.start_slide_in_right, 0);
    }

    protected void setMenu(SoleToolbar toolbar, int resId, Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
        toolbar.inflateMenu(resId);
    }
}
