/*
 * Tests for the message tab's notifications page and the detail screens it opens, driven under
 * Robolectric shadows. actAs and act set up server state as other users: act sends an app request
 * synchronously with the acting user's token and fails at once on a non-zero respCode. viewAs logs
 * the viewing user into the app and clears the acting token. openMessageTab starts HomeActivity
 * and waits for the first load. rows reads a whole list by binding each adapter position into a
 * fresh holder, while row waits for a laid-out holder to click. push delivers a push broadcast,
 * and popupClick drives a reply's popup.
 */
package com.calmevel.kouqiang.ui.fragment.message;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.MyPushReceiver;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.*;
import com.calmevel.kouqiang.network.response.*;
import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.views.SoleToolbar;
import com.calmevel.kouqiang.views.MyCustomTabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class MessageTest extends AppTest {
    /**
     * Raw user ids, used where a request or an expected body needs the id itself, as in the
     * mention form @[id:name].
     */
    static final String ALICE = "8d2e4f6a0c1b3d5e7f9a1c3e5b7d9f02", BOB = "c4a6e8f0b2d4f6a8c0e2a4c6e8b0d2f4", CAROL = "e1f3a5c7e9b1d3f5a7c9e1b3d5f7a9c1";

    private String actor; // the session token of the user acting through act(), else the saved session's

    /** Another user acts from here on, with a session of their own (the app's session is not touched). */
    private void actAs(String phone, String password) {
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phone);
        request.addParams("password", password);
        // actor is cleared first so the login request itself goes out without the previous user's
        // token.
        actor = null;
        // Each later act call sends as this user until actAs or viewAs changes actor.
        actor = act(request, SessionResponse.class).access_token.token;
    }

    private void viewAs(String phone, String password) {
        // Cleared before login so that no earlier actAs token rides on the act calls that follow.
        actor = null;
        login(phone, password);
    }

    private <T extends BaseResponse> T act(BaseRequest request, Class<T> type) {
        if (actor != null) request.addHeaders("Authorization", "token " + actor);
        T t = new RequestLogic.Builder().setTaskId("act").setRequest(request).build().executeSync(type);
        // The failure message names the request url and the server's error code, so a broken setup
        // step shows which call failed.
        assertEquals(request.url + " " + (t.respError == null ? "" : t.respError.code), 0, t.respCode);
        return t;
    }

    private String reply(String topic, String parent, String body) {
        PublishReplyRequest r = new PublishReplyRequest(topic);
        r.addParams("body", body);
        r.addParams("parent_id", parent);
        // Returns the new reply's id; callers pass null as parent for a top-level reply.
        return act(r, PublishReplyResponse.class).id;
    }

    private void react(String topic, String reaction) {
        ReactionTopicIdRequest r = new ReactionTopicIdRequest(topic);
        r.addParams("reaction", reaction);
        act(r, GeneralResponse.class);
    }

    /** Home screen, then the tab bar's message tab, as the user reaches it. */
    private HomeActivity openMessageTab() {
        HomeActivity home = host.start(HomeActivity.class);
        home.findViewById(R.id.notify).performClick();
        // Both checks are needed: inform is null until the fragment has a view, and the first
        // refresh must have ended.
        Host.waitFor("notifications loaded", () -> inform(home) != null && !inform(home).isRefreshing(), 20000);
        return home;
    }

    /** The notifications page's pull-to-refresh layout, once the message tab is shown. */
    private static SwipeRefreshLayout inform(HomeActivity home) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(MessageFragment.class.getName());
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.fragment_notification_sr);
    }

    private static RecyclerView list(HomeActivity home) {
        return inform(home).findViewById(R.id.fragment_notification_rv);
    }

    /** The texts of every row of a list, each row bound by the list's own adapter. */
    private static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position binds rows that are off screen too, so the result covers
            // every adapter item and sizes like 12 can be checked without scrolling.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // One row's texts are joined with spaces, so a single contains call can check several
            // texts of that row.
            out.add(String.join(" ", Host.texts(holder.itemView)));
        }
        return out;
    }

    private static View row(RecyclerView rv, int position) {
        // Clicking needs the real laid-out holder, so this waits up to 10 s for the list to place
        // that position.
        Host.waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null, 10000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * In these tests, tab 0 carries the notifications dot and tab 1 the chats dot.
     */
    private static boolean dot(HomeActivity home, int tab) {
        MyCustomTabLayout tabs = home.getMyToolbar().getTabLayout();
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.red_dot).getVisibility() == View.VISIBLE;
    }
    /**
     * A down and an up event act as one key press, so the mention-aware deletion below runs
     * through the key path rather than a direct text edit.
     */
    private static void backspace(EditText input) {
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    private static void push(String type, String alert) {
        Intent intent = new Intent(MyPushReceiver.ACTION_PUSH);
        // The payload is JSON with alert and extras.type; alert is spliced in raw, so it must hold
        // no quote or backslash.
        intent.putExtra("com.avos.avoscloud.Data", "{\"alert\":\"" + alert + "\",\"extras\":{\"type\":\"" + type + "\"}}");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // idle runs the broadcast's handlers before the caller asserts.
        Host.idle();
    }

    /** Taps a reply row and then a button of the reply popup it opens. */
    private static void popupClick(View row, int button) {
        row.performClick();
        // The latest dialog is the popup the tap just opened, and it must be showing before one of
        // its buttons is tapped.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(button).performClick();
        Host.idle();
    }

    /**
     * Checks that the tab shows both pages and that each dot lights only for something new: a
     * letter for tab 1, a notification push for tab 0.
     */
    @Test
    public void messageTabShowsNotificationsAndChatsWithTheirDots() throws Exception {
        actAs("13800000001", "alice123");
        // Alice comments on topic 3 before bob opens the tab, so bob's first row reads 1 条新评论.
        reply("3", null, "第一条评论");
        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        assertTrue(shows(home, "通知") && shows(home, "私信"));
        assertTrue(rows(list(home)).get(0).contains("1 条新评论"));
        // Nothing already there when the tab opened lights either dot.
        assertFalse(dot(home, 0) || dot(home, 1));

        actAs("13800000003", "carol123");
        // The anonymous subclass sets its params in an instance initializer, and carol's letter to
        // bob is what lights tab 1.
        act(new SendPLRequest("D" + BOB) {{ addParams("text", "你好 bob"); addParams("media_type", "text"); }}, GeneralResponse.class);
        Host.waitFor("chat dot", () -> dot(home, 1), 10000);
        actAs("13800000001", "alice123");
        reply("3", null, "第二条评论");
        // The push of type notification lights tab 0 at once, without a reload.
        push("notification", "alice 评论了你的话题");
        assertTrue(dot(home, 0));

        pull(inform(home));
        // After the pull, the row counts both comments as 2 条新评论 and the notifications dot is
        // cleared.
        Host.waitFor("refreshed list", () -> !inform(home).isRefreshing() && rows(list(home)).get(0).contains("2 条新评论"), 20000);
        assertFalse(dot(home, 0));
    }

    @Test
    public void aNotificationNewerThanTheListBadgesTheTabAtTheNextSync() throws Exception {
        actAs("13800000001", "alice123");
        reply("3", null, "第一条评论");
        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        View tag = home.findViewById(R.id.iv_noti_tag);
        assertFalse(visible(tag));
        actAs("13800000001", "alice123");
        reply("3", null, "第二条评论");
        // The pull is on the chat page, not the notifications page: the chat sync must find
        // alice's newer reply and badge the tab.
        pull(ChatListTest.openChatList(home).findViewById(R.id.sr));
        Host.waitFor("the tab's badge", () -> visible(tag), 10000);
    }

    @Test
    public void notificationsOfEveryKindAreListedAndMerged() throws Exception {
        // Mention markup as the server stores it; the list shows it as @bob.
        String mention = "@[" + BOB + ":bob]";
        actAs("13800000001", "alice123");
        act(new PublishTopicRequest("1") {{ addParams("title", "提到 bob 的话题"); addParams("body", "你好 " + mention); }}, GeneralResponse.class);
        String parent = reply("1", null, mention + " 看看这里");
        reply("1", parent, mention + " 还有这里");
        act(new StarredTopicRequest() {{ addParams("topic_id", "3"); }}, GeneralResponse.class);
        react("3", "joy");
        actAs("13800000003", "carol123");
        react("3", "thumbsup");
        reply("2", "1", "carol 回复 bob");
        actAs("13800000002", "bob12345");
        String topic = act(new PublishTopicRequest("3") {{ addParams("title", "将被删除的话题"); }}, TopicDetailResponse.class).id;
        String gone = reply("1", null, "将被删除的回复");
        actAs("13800000000", "admin123");
        act(new MoveTopicRequest() {{ addParams("topic_id", "3"); addParams("board_id", "1"); }}, GeneralResponse.class);
        act(new DeleteTopicRequest(topic), GeneralResponse.class);
        act(new DeleteRepliesRequest(gone), GeneralResponse.class);
        act(new BannedUserRequest() {{ addParams("user_id", BOB); addParams("end_time", String.valueOf(System.currentTimeMillis() / 1000 + 3600)); }}, GeneralResponse.class);
        act(new UnBannedUserRequest() {{ addParams("user_id", BOB); }}, GeneralResponse.class);
        actAs("13800000001", "alice123");
        // Thirty replies on topic 3 fill the first page, so the older kinds arrive only with the
        // second page.
        for (int i = 1; i <= 30; i++) reply("3", null, "评论 " + i); // a whole first page

        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        // Twelve rows: the thirty comments merge into one row, followed by the eleven other
        // notifications.
        Host.waitFor("second page", () -> rows(list(home)).size() == 12, 20000);
        List<String> rows = rows(list(home));
        // Newest first: merged comments, the unban, ban, reply and topic deletions, the move,
        // carol's reply, both reactions merged into one row, alice's star, then alice's three
        // mentions.
        String[][] expected = {{"30 条新评论", "alice : 评论 30", "alice : 评论 29", "查看更多", "有个问题想请教大家"},
                {"你的禁言已解除"}, {"你已被禁言"}, {"你的回复已被删除", "将被删除的回复"}, {"你的话题已被删除", "将被删除的话题"},
                {"你的话题被移动到 综合讨论", "有个问题想请教大家"}, {"1 条新回复", "carol : carol 回复 bob", "写得很好！"},
                {"2 人对你的话题表态", "有个问题想请教大家"}, {"1 人收藏了你的话题"},
                {"alice 在回复中提到了你", "alice : @bob 还有这里", "@bob 看看这里"},
                {"alice 在回复中提到了你", "alice : @bob 看看这里", "欢迎来到示例社区"}, {"1 人在话题中提到了你", "提到 bob 的话题"}};
        for (int i = 0; i < expected.length; i++) {
            for (String text : expected[i]) assertTrue(rows.get(i) + " lacks " + text, rows.get(i).contains(text));
        }
        // count 1 fetches only the newest notification, and its ts must equal what the app saved
        // as notify_ts.
        NotificationResponse newest = act(new NotificationRequest() {{ addParams("count", "1"); }}, NotificationResponse.class);
        assertEquals(newest.notifications.get(0).ts, PreferenceManager.getDefaultSharedPreferences(home).getString("notify_ts", null));

        // a pull empties the list at once: a scroll before the answer meets no rows that are gone
        pull(inform(home));
        list(home).scrollBy(0, 300);
        // After refreshing ends, the same 12 rows must be back.
        Host.waitFor("refreshed list", () -> !inform(home).isRefreshing() && rows(list(home)).size() == 12, 20000);
    }

    @Test
    public void emptyNotificationListShowsTheCue() {
        viewAs("13800000003", "carol123");
        HomeActivity home = openMessageTab();
        // Carol has no notifications, so the list is hidden and notify_null_layout with 暂时没有通知 is
        // shown.
        assertFalse(list(home).isShown());
        assertTrue(home.findViewById(R.id.notify_null_layout).isShown());
        assertTrue(shows(home, "暂时没有通知"));
    }

    @Test
    public void replyNotificationsOpenTheirRepliesWithTheReplyPopup() {
        actAs("13800000001", "alice123");
        reply("3", null, "alice 的评论");
        actAs("13800000003", "carol123");
        // Carol's reply id is kept to check the extra the reply screen receives.
        String carols = reply("3", null, "carol 的评论");
        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        row(list(home), 0).performClick();
        InformDetailActivity detail = (InformDetailActivity) host.follow();
        RecyclerView rv = detail.findViewById(R.id.inform_list);
        Host.waitFor("replies", () -> rows(rv).size() == 2, 10000);
        // Newest first: carol's comment sits above alice's.
        assertTrue(shows(detail, "评论") && rows(rv).get(0).contains("carol 的评论") && rows(rv).get(1).contains("alice 的评论"));
        // For top-level comments the reply input stays hidden; the next test answers in it.
        assertFalse(detail.findViewById(R.id.inform_input_layout).isShown());

        // Copy puts carol's body on the clipboard and shows the 已复制 toast.
        popupClick(row(rv, 0), R.id.popupwindow_copy);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("carol 的评论", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        popupClick(row(rv, 0), R.id.popupwindow_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("report sent", () -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()), 10000);

        popupClick(row(rv, 0), R.id.popupwindow_reply);
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then takes
        // it, so the toolbar check below sees only its own intent.
        Host.waitFor("reply screen", () -> Shadows.shadowOf(detail).peekNextStartedActivity() != null, 10000);
        Intent review = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(ReviewReplyActivity.class.getName(), review.getComponent().getClassName());
        // The reply screen receives the tapped Replies object as a serializable extra, and its id
        // must be carol's.
        assertEquals(carols, ((Replies) review.getSerializableExtra("intent_replies_id")).id);

        SoleToolbar toolbar = detail.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_view_topic, 0);
        Intent topic = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        // action_view_topic opens topic 3, passed by id as a string extra.
        assertEquals("3", topic.getStringExtra("intent_topic_id"));
    }

    @Test
    public void replyToReplyNotificationIsAnsweredWithAMention() {
        actAs("13800000003", "carol123");
        // Carol answers reply 1 on topic 2, so the detail lists the parent 写得很好！ and carol's
        // child.
        reply("2", "1", "carol 回复 bob");
        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        row(list(home), 0).performClick();
        InformDetailActivity detail = (InformDetailActivity) host.follow();
        RecyclerView rv = detail.findViewById(R.id.inform_list);
        Host.waitFor("parent and child", () -> rows(rv).size() == 2, 10000);
        assertTrue(rows(rv).get(0).contains("写得很好！") && rows(rv).get(0).contains("我的第一次分享"));
        assertTrue(rows(rv).get(1).contains("carol 回复 bob"));

        EditText input = detail.findViewById(R.id.inform_input_reply);
        input.append("谢谢");
        detail.findViewById(R.id.inform_input_reply_send).performClick();
        Host.idle();
        // Sending with no @ is refused with a toast, and the text is then cleared by hand.
        assertEquals("请先 @ 要回复的人", ShadowToast.getTextOfLatestToast());
        input.setText("");
        popupClick(row(rv, 1), R.id.popupwindow_reply);
        // Reply from the popup fills the input with @carol and a trailing space.
        assertEquals("@carol ", input.getText().toString());
        input.requestFocus();
        // One backspace right after a mention and its space removes the whole mention, so '@carol
        // ' becomes ''.
        backspace(input);
        assertEquals("", input.getText().toString());
        input.append("谢谢 @carol");
        // '谢谢 @carol' ends in a mention with no space, and one backspace removes only @carol,
        // leaving '谢谢 '.
        backspace(input);
        assertEquals("谢谢 ", input.getText().toString());
        input.append("@carol 好的 ");
        // After trailing text, backspace removes a single character, here the final space of '谢谢
        // @carol 好的 '.
        backspace(input);
        assertEquals("谢谢 @carol 好的", input.getText().toString());

        input.append("@");
        Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(AtChooseActivity.class.getName(), chooser.getComponent().getClassName());
        // Typing @ starts AtChooseActivity carrying intent_at_tag 4120.
        assertEquals(4120, chooser.getIntExtra("intent_at_tag", 0));
        input.setText("");
        popupClick(row(rv, 1), R.id.popupwindow_reply);
        input.append("谢谢");
        detail.findViewById(R.id.inform_input_reply_send).performClick();
        // A reply sent after the popup adds a third row shown as '@carol 谢谢'.
        Host.waitFor("reply sent", () -> rows(rv).size() == 3, 10000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(rv).get(2).contains("@carol 谢谢"));
        PublishReplyResponse parent = act(new ParentReplyRequest("1"), PublishReplyResponse.class);
        // The server body holds the raw mention with a leading space, read back as the third child
        // of parent reply 1.
        assertEquals(" @[" + CAROL + ":carol] 谢谢", parent.replies.get(2).body);

        // Tapping the parent row's content opens its topic, 2.
        row(rv, 0).findViewById(R.id.inform_item_inform_content_layout).performClick();
        Intent topic = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("2", topic.getStringExtra("intent_topic_id"));
    }

    @Test
    public void mentionAndReactionNotificationsOpenTheirDetails() {
        actAs("13800000001", "alice123");
        reply("1", null, "@[" + BOB + ":bob] 来看看");
        react("3", "joy");
        actAs("13800000003", "carol123");
        react("3", "thumbsup");
        viewAs("13800000002", "bob12345");
        HomeActivity home = openMessageTab();
        RecyclerView notifications = list(home);
        // Row 0 is the merged reactions row and row 1 the mention.
        row(notifications, 0).performClick();
        InformDetailActivity reactions = (InformDetailActivity) host.follow();
        RecyclerView rv = reactions.findViewById(R.id.inform_list);
        Host.waitFor("reactions", () -> rows(rv).size() == 2, 10000);
        // Newest first: carol's thumbsup above alice's joy, each row with the matching emoji view
        // shown.
        assertTrue(shows(reactions, "表态") && rows(rv).get(0).startsWith("carol：") && rows(rv).get(1).startsWith("alice："));
        assertTrue(row(rv, 0).findViewById(R.id.inform_reacted_emoji_thumbsup).isShown());
        assertTrue(row(rv, 1).findViewById(R.id.inform_reacted_emoji_joy).isShown());
        // Finishing the detail returns to the home list so row 1 can be tapped next.
        reactions.finish();

        row(notifications, 1).performClick();
        InformDetailActivity mention = (InformDetailActivity) host.follow();
        RecyclerView mentions = mention.findViewById(R.id.inform_list);
        Host.waitFor("mention", () -> rows(mentions).size() == 1, 10000);
        assertTrue(shows(mention, "提到我的") && rows(mentions).get(0).contains("@bob 来看看"));
    }

    @Test
    public void joinRequestsAreApprovedAndDeletedPageByPage() throws Exception {
        viewAs("13800000000", "admin123");
        HomeActivity home = openMessageTab();
        // The admin starts with one pending request, from carol.
        assertTrue(rows(list(home)).get(0).contains("1 人申请加入"));
        row(list(home), 0).performClick();
        JoinSpacePeopleActivity people = (JoinSpacePeopleActivity) host.follow();
        RecyclerView first = people.findViewById(R.id.list);
        Host.waitFor("the request", () -> rows(first).size() == 1, 10000);
        assertTrue(shows(people, "加入申请") && rows(first).get(0).contains("carol 我是新人，希望加入社区。 同意"));
        people.finish();

        String[] users = {ALICE, BOB, CAROL};
        // Eleven more requests, users[i % 3] taking turns: i=1 gives BOB, i=2 CAROL, i=3 ALICE;
        // reasons run 申请 1 to 申请 11.
        for (int i = 1; i <= 11; i++) server.addJoinRequest(users[i % 3], "申请 " + i);
        row(list(home), 0).performClick();
        people = (JoinSpacePeopleActivity) host.follow();
        RecyclerView rv = people.findViewById(R.id.list);
        // The first page holds 10 rows, newest first, so 申请 11 is on top.
        Host.waitFor("first page", () -> rv.getAdapter().getItemCount() == 10, 10000);
        assertTrue(rows(rv).get(0).contains("申请 11"));
        rv.scrollToPosition(9);
        // Scrolling to row 9 loads the second page: 12 rows with carol's original request last.
        Host.waitFor("second page", () -> rows(rv).size() == 12 && rows(rv).get(11).contains("我是新人"), 10000);
        // All 12 rows differ, so no request repeats across the two pages.
        assertEquals(12, new HashSet<>(rows(rv)).size());

        rv.scrollToPosition(0);
        // Row 0 is 申请 11, from users[11 % 3] = CAROL, so the confirm names carol and the row then
        // reads 已同意.
        row(rv, 0).findViewById(R.id.allow).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.join(" ", Host.texts(confirm.getWindow().getDecorView())).contains("同意 carol 加入空间？"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("approved", () -> rows(rv).get(0).contains("已同意"), 10000);

        // Long-clicking row 1, which holds 申请 10, and deleting it leaves 11 rows.
        row(rv, 1).performLongClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.delete_title).performClick();
        Host.waitFor("deleted", () -> rows(rv).size() == 11 && !rows(rv).get(1).contains("申请 10"), 10000);
        // per_page 20 reads every remaining request in one page, to check the server: 11 left,
        // none with reason 申请 10, the first approved.
        JoinSpaceResponse left = act(new JoinSpaceRequest() {{ addParams("per_page", "20"); }}, JoinSpaceResponse.class);
        assertEquals(11, left.requests.size());
        for (JoinSpace j : left.requests) assertNotEquals("申请 10", j.reason);
        assertEquals("approved", left.requests.get(0).state);

        // a pull empties the list at once: a scroll before the answer meets no rows that are gone
        SwipeRefreshLayout refresh = people.findViewById(R.id.fragment_notification_sr);
        pull(refresh);
        rv.scrollBy(0, 300);
        // After the refresh, only the first page of 10 is listed again.
        Host.waitFor("refreshed list", () -> !refresh.isRefreshing() && rows(rv).size() == 10, 10000);
    }
}
