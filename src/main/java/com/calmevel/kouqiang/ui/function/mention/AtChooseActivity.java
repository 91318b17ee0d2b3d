/*
 * Hosts a user search screen: onCreate adds a SearchUserFragment created from the intent's
 * "intent_at_tag" value, sets the toolbar title and back action, and attaches a TextWatcher to the
 * search field. After every edit the watcher passes the field's full text to the SearchRunnable
 * made in onCreate. That runnable is assigned before the watcher is attached, so it exists
 * whenever the watcher fires.
 */
package com.calmevel.kouqiang.ui.function.mention;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.ui.function.search.SearchRunnable;
import com.calmevel.kouqiang.ui.function.search.SearchUserFragment;
import com.calmevel.kouqiang.views.MyToolbar;

public class AtChooseActivity extends BaseActivity {

    private SearchRunnable searchRunnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_choose);
        searchRunnable = new SearchRunnable(false);
        // Without "intent_at_tag" in the intent, the fragment is created with -1.
        int tag = getIntent().getIntExtra("intent_at_tag", -1);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            SearchUserFragment fragment = SearchUserFragment.newInstance(tag);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_search, fragment, SearchUserFragment.class.getName())
                    .show(fragment).commitAllowingStateLoss();
        }
        EditText search_edit = findViewById(R.id.search_edit);
        search_edit.addTextChangedListener(watcher);
        MyToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setTitle(R.string.search_who);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // The whole text is pushed, not the changed range, so deletions also push a new
            // keyword, and clearing the field pushes an empty string.
            searchRunnable.pushKeyWord(editable.toString());
        }
    };
}
