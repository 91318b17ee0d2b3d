/*
 * Screen that hosts a single TopicsContentFragment below a toolbar. The toolbar takes an optional
 * title from the intent, and its back icon finishes the activity.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.SoleToolbar;

public class TopicsContentActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topics_content);
        String title = getIntent().getStringExtra("intent_toolbar_titile");
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        // A missing or empty title extra leaves the toolbar's existing title unchanged.
        if (!StringUtils.isEmpty(title))
            toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A recreated activity gets its fragment back from the saved state, so it is added only
        // on a first start.
        if (savedInstanceState != null) return;
        // The fragment is created from its class name through Fragment.instantiate, which needs a
        // public no-argument constructor. It is added with that same name as its tag.
        BaseFragment fragment = (BaseFragment) Fragment.instantiate(MainApplication.getApp(),
                TopicsContentFragment.class.getName());
        // commitAllowingStateLoss does not throw if the activity's state has already been saved,
        // but the add may then be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_content, fragment, TopicsContentFragment.class.getName())
                .show(fragment)
                .commitAllowingStateLoss();
    }
}
