/*
 * Drives the home activity's tab bar end to end. A tab tap must leave only its own fragment
 * visible among the four tab fragments, make it the current fragment, and within ten seconds show
 * text loaded from the server. The second test follows the session: logging in reveals the notify
 * tab and the publish button, and a private message from another user raises the notify badge.
 * Clearing the stored session hides the tab and the button again. Host.idle runs after clicks and
 * session changes so that posted UI work finishes before the assertions.
 */
package com.calmevel.kouqiang.controller;

import android.support.v4.app.Fragment;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.request.SendPLRequest;
import com.calmevel.kouqiang.ui.fragment.board.BoardFragment;
import com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest;
import com.calmevel.kouqiang.ui.fragment.home.HomeFragment;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.ui.fragment.message.MessageFragment;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.views.MainTabBar;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeShellTest extends AppTest {

    /** Taps a tab and checks that its fragment alone shows, with the text it shows. */
    private void tab(HomeActivity home, int tabId, Class<? extends Fragment> shown, String text) {
        home.findViewById(tabId).performClick();
        Host.idle();
        for (Class<?> c : new Class<?>[]{HomeFragment.class, BoardFragment.class, MessageFragment.class, MyFragment.class}) {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(c.getName());
            assertTrue(c.getSimpleName(), c == shown ? f.isVisible() : f == null || !f.isVisible());
        }
        assertTrue(shown.isInstance(home.getCurrentFragment()));
        // The text check waits rather than asserting at once, because the fragment's content
        // arrives from the network after the switch.
        Host.waitFor(text, () -> shows(home, text), 10000);
    }

    @Test
    public void theTabsSwitchTheFragments() {
        HomeActivity home = host.start(HomeActivity.class);
        // The home tab is current from the start, without any click.
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
        Host.waitFor("home", () -> shows(home, "推荐") && shows(home, "我的第一次分享"), 10000);
        tab(home, R.id.boards, BoardFragment.class, "综合讨论");
        tab(home, R.id.notify, MessageFragment.class, "私信");
        // With nobody logged in, the my tab shows a login prompt.
        tab(home, R.id.my, MyFragment.class, "请登录");
        tab(home, R.id.home, HomeFragment.class, "我的第一次分享");
    }

    @Test
    public void theNotifyAndPublishTabsFollowTheSessionAndMessagesRaiseTheBadge() {
        HomeActivity home = host.start(HomeActivity.class);
        MainTabBar bar = home.findViewById(R.id.main_tab_bar);
        // Before login, neither the notify tab nor the publish button is visible.
        assertFalse(visible(bar.noti_layout));
        assertFalse(visible(home.findViewById(R.id.publish_topic)));

        SessionResponse alice = login("13800000001", "alice123");
        assertTrue(visible(bar.noti_layout));
        home.findViewById(R.id.publish_topic).performClick();
        // follow returns the activity that the click started.
        assertTrue(host.follow() instanceof PublishBoardContentActivity);

        // A private message from another user reaches the app through the chat socket.
        assertFalse(visible(bar.noti_tag));
        SessionResponse bob = HomeFeedsTest.phoneOf("13800000002", "bob12345");
        // The target is alice's id with a "D" prefix, and the text goes as a text media type.
        SendPLRequest message = new SendPLRequest("D" + alice.id);
        message.addParams("media_type", "text");
        message.addParams("text", "你好");
        HomeFeedsTest.send(bob, message);
        Host.waitFor("badge", () -> visible(bar.noti_tag), 10000);

        // Changing the stored session alone, with no UI action, must be enough for the tab bar and
        // the publish button to hide.
        PreferencesStore.getInstance().clearSession();
        Host.idle();
        assertFalse(visible(bar.noti_layout));
        assertFalse(visible(home.findViewById(R.id.publish_topic)));
    }
}
