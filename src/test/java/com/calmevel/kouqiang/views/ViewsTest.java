/*
 * Checks two custom views inside real screens. In the home banner gallery, tapping a banner starts
 * the board it points at, with the follow-up started through host.follow. In the topic screen's
 * app bar, the state listener must report each change once and the floating bar must follow
 * collapse and expansion. Network data is awaited with Host.waitFor before any view is read.
 */
package com.calmevel.kouqiang.views;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewsTest extends AppTest {

    @Test
    public void aTappedBannerOpensWhatItPointsAt() {
        HomeActivity home = host.start(HomeActivity.class);
        Host.waitFor("the banners", () -> shows(home, "社区公告"), 10000);
        RecyclerGallery gallery = home.findViewById(R.id.banner_item_banner);
        gallery.pause();
        // The gallery is paused before scrolling, and idling afterwards lays out the holder at
        // position 1.
        gallery.scrollToPosition(1);
        Host.idle();
        RecyclerView.ViewHolder second = gallery.findViewHolderForAdapterPosition(1);
        assertTrue(Host.texts(second.itemView).contains("经验分享"));

        second.itemView.performClick();
        Activity board = host.follow();
        assertTrue(board instanceof BoardContentActivity);
        // The second banner points at board "2".
        assertEquals("2", board.getIntent().getStringExtra("intent_board_id"));
    }

    @Test
    public void theAppBarReportsEachStateChangeOnce() {
        TopicDetailActivity topic = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class)
                .putExtra("intent_topic_id", "1"));
        Host.waitFor("the topic", () -> shows(topic, "欢迎来到示例社区"), 10000);
        AppBarLayout appBar = topic.findViewById(R.id.app_bar_layout);
        View floatView = topic.findViewById(R.id.float_view);
        final List<AppBarStateChangeListener.State> states = new ArrayList<>();
        AppBarStateChangeListener listener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                states.add(state);
            }
        };
        // Added before the collapse and expansion below, so those offset changes are reported to
        // the test list too.
        appBar.addOnOffsetChangedListener(listener);

        // Without animation the bar reaches its end offset at once, and the idle lets the screen
        // react.
        appBar.setExpanded(false, false);
        Host.idle();
        assertEquals("the floating bar shows when collapsed", View.VISIBLE, floatView.getVisibility());
        appBar.setExpanded(true, false);
        Host.idle();
        assertEquals(View.GONE, floatView.getVisibility());
        // Offsets -1 and -2 both lie between fully expanded and collapsed. Together they must add
        // a single IDLE, because a repeated state is not reported again.
        listener.onOffsetChanged(appBar, -1);
        listener.onOffsetChanged(appBar, -2);
        assertEquals(Arrays.asList(AppBarStateChangeListener.State.COLLAPSED, AppBarStateChangeListener.State.EXPANDED,
                AppBarStateChangeListener.State.IDLE), states);
    }
}
