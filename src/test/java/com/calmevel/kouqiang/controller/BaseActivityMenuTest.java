/*
 * Each test logs in against the stub server, stores the user's roles, then opens
 * TopicDetailActivity for a topic id and waits for its title to appear. It then opens the
 * more-layout popup and reads the menu titles from its ListView adapter. Expected lists are built
 * from string resources, and assertEquals compares them in order, so item order is checked too.
 * The moderator test picks items by id and polls the menu until it reflects the topic's new state.
 */
package com.calmevel.kouqiang.controller;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetUserRolesRequest;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The topic screen's admin menu, built by BaseActivity.setMenu from the user's roles. */
public class BaseActivityMenuTest extends AppTest {

    /** Logs in and stores the roles as HomeActivity does at start. */
    private void loginWithRoles(String phone, String password) {
        login(phone, password);
        UserRolesResponse roles = new RequestLogic.Builder().setTaskId("user_roles").setRequest(new GetUserRolesRequest()).build()
                .executeSync(UserRolesResponse.class);
        // A non-zero code fails here, rather than later as a confusing menu mismatch.
        assertEquals(0, roles.respCode);
        PreferencesStore.getInstance().saveUserRoles(roles);
    }

    private TopicDetailActivity openTopic(String id, String title) {
        TopicDetailActivity activity = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class)
                .putExtra("intent_topic_id", id));
        // Polls for up to 10 seconds, so the topic has loaded before its menu is read.
        Host.waitFor("the topic", () -> shows(activity, title), 10000);
        return activity;
    }

    private static PopupWindow popup() {
        // Returns the most recently shown popup, so open must have just shown the menu for this to
        // be the right one.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the floating bar's menu and returns the list it shows. */
    private static ListView open(TopicDetailActivity activity) {
        activity.findViewById(R.id.more_layout).performClick();
        // Lets work posted by the click run, so the popup exists before it is read.
        Host.idle();
        return (ListView) popup().getContentView();
    }

    private static List<String> shown(TopicDetailActivity activity) {
        ListView list = open(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        // Dismissed, so the next open shows a fresh popup that popup() then returns.
        popup().dismiss();
        return titles;
    }

    private static void choose(TopicDetailActivity activity, int itemId) {
        ListView list = open(activity);
        PopupWindow window = popup();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks with a freshly built row, passing the position as both position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                window.dismiss();
                return;
            }
        }
        // Fails when the id is not on the shown menu, for example when the role does not offer
        // that action.
        throw new AssertionError("no such item shown");
    }

    private static List<String> titles(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(RuntimeEnvironment.getApplication().getString(id));
        return out;
    }

    @Test
    public void aUserMayEditAndDeleteOnlyTheirOwnTopic() {
        loginWithRoles("13800000001", "alice123");
        // On the user's own topic, edit and delete appear between starred and report. On another
        // user's topic, only starred and report appear.
        assertEquals(titles(R.string.r2_menu_starred, R.string.r2_menu_edit, R.string.r2_menu_delete, R.string.report),
                shown(openTopic("2", "我的第一次分享")));
        assertEquals(titles(R.string.r2_menu_starred, R.string.report), shown(openTopic("1", "欢迎来到示例社区")));
    }

    @Test
    public void theModeratorsMenuFollowsClosingAndStarring() {
        loginWithRoles("13800000002", "bob12345");
        TopicDetailActivity topic = openTopic("2", "我的第一次分享");
        assertEquals(titles(R.string.r2_menu_starred, R.string.r2_menu_edit, R.string.r2_menu_move, R.string.r2_menu_close,
                R.string.r2_menu_delete, R.string.report), shown(topic));

        choose(topic, R.id.action_close);
        // shown is called again on each poll, opening and dismissing the menu every time until the
        // open item appears.
        Host.waitFor("the topic closed", () -> shown(topic).contains(titles(R.string.r2_menu_open).get(0)), 10000);
        choose(topic, R.id.action_starred);
        Host.waitFor("the topic starred", () -> shown(topic).contains(titles(R.string.r2_menu_unstarred).get(0)), 10000);
        // After both actions, open takes close's place and unstarred takes starred's place, with
        // every other item in the same position.
        assertEquals(titles(R.string.r2_menu_unstarred, R.string.r2_menu_edit, R.string.r2_menu_move, R.string.r2_menu_open,
                R.string.r2_menu_delete, R.string.report), shown(topic));
    }
}
