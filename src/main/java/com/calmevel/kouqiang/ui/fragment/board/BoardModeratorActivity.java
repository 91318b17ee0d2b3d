/*
 * Shows the moderator list handed over by the launching screen. It wires a back-arrow toolbar,
 * then fills a vertical RecyclerView through a MoreAdapter that draws each User with
 * SearchUserViewType. There is no loading or paging: the list arrives complete in the intent extra
 * and is shown once in onCreate.
 */
package com.calmevel.kouqiang.ui.fragment.board;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseActivity;
import com.calmevel.kouqiang.moretype.card.SearchUserViewType;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.utils.AvatarClickUtils;
import com.calmevel.kouqiang.views.SoleToolbar;

import java.util.List;

/**
 * The moderators of a board (extra "intent_board_moderator", a List of User); a tap opens the
 * profile.
 */
public class BoardModeratorActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_moderator);
        SoleToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.r1_board_moderators);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv);
        // The default LinearLayoutManager stacks the cards top to bottom in one column.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MoreAdapter adapter = new MoreAdapter();
        // Only User is registered, so every entry in the extra must be a User for the adapter to
        // draw it; the listener relies on the clicked card carrying that User as a view tag under
        // icc_rv_click_id.
        adapter.register(User.class, new SearchUserViewType(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarClickUtils.clickToMyProfile(BoardModeratorActivity.this, (User) v.getTag(R.id.icc_rv_click_id));
            }
        }));
        // The deserialized list is handed to the adapter as it is, with no filtering or copying.
        adapter.setData((List<?>) getIntent().getSerializableExtra("intent_board_moderator"));
        recyclerView.setAdapter(adapter);
    }
}
