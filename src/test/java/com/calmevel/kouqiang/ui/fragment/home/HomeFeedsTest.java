/*
 * Robolectric tests of the home screen's two feeds, recommended and latest, driven through
 * HomeActivity against a server that the tests also change directly. The static helpers log a
 * second phone in with MobileLoginRequest and then send requests carrying that phone's token, so
 * topics are published or deleted without touching the app's own session. Each test starts the
 * home screen, waits for rows by their text, and scrolls or pulls to trigger paging and refresh.
 * Small readers for rows, title colours and the latest tab's red dot supply what the assertions
 * compare.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.DeleteTopicRequest;
import com.calmevel.kouqiang.network.request.MobileLoginRequest;
import com.calmevel.kouqiang.network.request.PublishTopicRequest;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.board.BoardContentActivity;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;
import com.calmevel.kouqiang.views.MyToolbar;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeFeedsTest extends AppTest {

    /** Another user's phone, logged in there rather than in the app under test. */
    public static SessionResponse phoneOf(String phone, String password) {
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phone);
        request.addParams("password", password);
        // executeSync blocks until the response is parsed, so the caller gets the token back
        // directly rather than through a callback.
        return new RequestLogic.Builder().setTaskId("other_login").setRequest(request).build().executeSync(SessionResponse.class);
    }

    /** Sends one of the app's requests from that phone. */
    public static void send(SessionResponse from, BaseRequest request) {
        // The token header goes on the request itself, so it is sent as the given session's user.
        // The respCode check makes any refusal, such as a missing role, fail the test at setup
        // rather than in a later wait.
        request.addHeaders("Authorization", "token " + from.access_token.token);
        assertEquals(0, new RequestLogic.Builder().setTaskId("other").setRequest(request).build().executeSync(GeneralResponse.class).respCode);
    }

    public static void publish(SessionResponse from, String boardId, String title) {
        PublishTopicRequest request = new PublishTopicRequest(boardId);
        request.addParams("title", title);
        // The body wraps the title in a paragraph, so the topic's text contains the title; the
        // feeds are later matched by that title, as with 新帖10.
        request.addParams("body", "<p>" + title + "</p>");
        send(from, request);
    }

    /** The list row whose texts contain the text, or null. */
    public static View row(RecyclerView list, String text) {
        // Only children that are currently laid out are searched, not every adapter position, so a
        // row scrolled off screen is reported as null and callers scroll first. The first child
        // with a matching text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String t : Host.texts(list.getChildAt(i))) if (t.contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    public static View waitRow(RecyclerView list, String text) {
        // After waiting up to 10000 ms, the row is looked up again, so the returned view is the
        // one laid out at that moment.
        Host.waitFor("row " + text, () -> row(list, text) != null, 10000);
        return row(list, text);
    }

    /** Scrolls to the list's end, as a finger would, so its load-more listener runs. */
    public static void scrollToEnd(RecyclerView list) {
        // Jumps to the last adapter position, so the adapter must not be empty; the idle call lets
        // layout and scroll callbacks run before the caller checks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.idle();
    }
    private static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.topic_item_title)).getCurrentTextColor();
    }

    private static int color(int id) {
        // getColor resolves the resource to an ARGB int, the same form getCurrentTextColor
        // returns, so the two compare with assertEquals.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static View latestTab(HomeActivity home) {
        // Index 1 is the tab whose red dot the latest-feed test watches and whose parent it clicks
        // to show rv_new.
        return ((MyToolbar) home.findViewById(R.id.toolbar)).getTabLayout().getTabAt(1).getCustomView();
    }

    private static boolean dotShown(HomeActivity home) {
        return latestTab(home).findViewById(R.id.red_dot).getVisibility() == View.VISIBLE;
    }

    private Intent nextStarted() {
        // Robolectric removes each intent as it is returned, so every call sees the next start,
        // not the same one again.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void recommendedFeedShowsBannersThenRecommendedTopicsAndRefreshes() throws Exception {
        HomeActivity home = host.start(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.rv_recommend);
        // A topic row showing means the feed has loaded; only then is child 0 checked for the
        // banner gallery, which places the banner row first.
        waitRow(list, "我的第一次分享");
        assertTrue(list.getChildAt(0).findViewById(R.id.banner_item_banner) != null);
        waitRow(list, "社区公告");
        // The recommended topic is below the fold, so the list is scrolled to its end before the
        // wait.
        scrollToEnd(list);
        waitRow(list, "欢迎来到示例社区");
        // The banner row, the popular topics row and the two recommended topics; topic 3 is not recommended.
        assertEquals(4, list.getAdapter().getItemCount());
        KoalaSwipeRefreshLayout refresh = home.findViewById(R.id.sr_recommend);
        // The pull below should start only after the first load's spinner has stopped, not while
        // that refresh is still running.
        Host.waitFor("spinner off", () -> !refresh.isRefreshing(), 5000);

        // The announcement topic goes away on the server; a pull shows the list without it and its banner.
        send(phoneOf("13800000000", "admin123"), new DeleteTopicRequest("1"));
        list.scrollToPosition(0);
        Host.idle();
        pull(refresh);
        // The scroll runs while the refresh is in flight, so the wait that follows also checks the
        // list after a scroll during the reload.
        list.scrollBy(0, 3000);
        // Three rows now: the banner row, the popular topics row, and the one remaining
        // recommended topic, 我的第一次分享.
        Host.waitFor("refreshed", () -> list.getAdapter().getItemCount() == 3 && row(list, "我的第一次分享") != null && row(list, "热门讨论") != null, 10000);
        // The gallery is looked up on each poll because the refreshed banner row may hold a
        // different view; two banners remain once the announcement's banner has gone.
        Host.waitFor("banners refreshed", () -> ((RecyclerView) home.findViewById(R.id.banner_item_banner)).getAdapter().getItemCount() == 2
                && !Host.texts(list).contains("社区公告"), 5000);
    }

    @Test
    public void aBannerOpensItsTopicBoardOrWebPage() {
        HomeActivity home = host.start(HomeActivity.class);
        RecyclerView gallery = home.findViewById(R.id.banner_item_banner);
        // Three banners are expected, and their order is topic, board, web page, as the checks on
        // opened[0] to opened[2] show.
        Host.waitFor("banners", () -> gallery != null && gallery.getAdapter().getItemCount() == 3, 10000);
        // The banner shows its picture, not the loading placeholder.
        Host.waitFor("banner picture", () -> gallery.<SimpleDraweeView>findViewById(R.id.gallery_image).getHierarchy().hasImage(), 10000);
        Activity[] opened = new Activity[3];
        // Each banner is scrolled into view and settled so its view holder exists, then clicked,
        // and host.follow collects the activity it started; all three are checked after the loop.
        for (int i = 0; i < 3; i++) {
            gallery.scrollToPosition(i);
            Host.idle();
            gallery.findViewHolderForAdapterPosition(i).itemView.performClick();
            opened[i] = host.follow();
        }
        assertTrue(opened[0] instanceof TopicDetailActivity);
        assertEquals("1", opened[0].getIntent().getStringExtra("intent_topic_id"));
        Host.waitFor("topic", () -> shows(opened[0], "欢迎来到示例社区"), 10000);
        assertTrue(opened[1] instanceof BoardContentActivity);
        Host.waitFor("board's topics", () -> shows(opened[1], "我的第一次分享"), 10000);
        // The board shows 我的第一次分享 but not 有个问题想请教大家, so the banner leads to a board holding only
        // some of the topics.
        assertFalse(shows(opened[1], "有个问题想请教大家"));
        assertTrue(opened[2] instanceof WebViewActivity);
        assertTrue(shows(opened[2], "隐私政策"));
        WebView web = opened[2].findViewById(R.id.web_view);
        assertEquals(NetworkConstants.getInstance().getShareHost() + "/privacy", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theLatestTabGetsADotForNewTopicsAndPagesOn() throws Exception {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        // Ten topics published on board 3 before the app starts are newer than any the app has
        // seen, which brings the dot. The first page later holds exactly these ten.
        for (int i = 1; i <= 10; i++) publish(bob, "3", "新帖" + i);
        HomeActivity home = host.start(HomeActivity.class);
        Host.waitFor("dot on latest", () -> dotShown(home), 10000);
        assertTrue(shows(home, "推荐") && shows(home, "最新"));

        ((View) latestTab(home).getParent()).performClick();
        Host.idle();
        assertFalse(dotShown(home));
        RecyclerView list = home.findViewById(R.id.rv_new);
        waitRow(list, "新帖10");
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // Thirteen rows: the ten new topics plus the three seeded ones that arrive with the second
        // page.
        Host.waitFor("page 2", () -> list.getAdapter().getItemCount() == 13, 10000);
        scrollToEnd(list);
        waitRow(list, "欢迎来到示例社区");
        // A pull empties the list until the first page is back; a scroll meanwhile finds no stale rows.
        list.scrollToPosition(0);
        Host.idle();
        pull(home.findViewById(R.id.sr_new));
        list.scrollBy(0, 3000);
        // Ten again means the first page replaced the thirteen rows rather than being appended to
        // them.
        Host.waitFor("page 1 again", () -> list.getAdapter().getItemCount() == 10, 10000);

        // Seen once, the same newest topic brings no dot on the next start (the home screen left first).
        home.finish();
        Host.idle();
        HomeActivity again = host.start(HomeActivity.class);
        waitRow(again.findViewById(R.id.rv_new), "新帖10");
        // The settle gives the dot logic time to run after the rows arrive, so the false below
        // means no dot rather than a check that has not happened yet.
        Host.settle(300);
        assertFalse(dotShown(again));
    }

    @Test
    public void popularTopicsComeByReplies() {
        HomeActivity home = host.start(HomeActivity.class);
        waitRow(home.findViewById(R.id.rv_recommend), "热门讨论").performClick();
        Activity activity = host.follow();
        assertTrue(activity instanceof TopicsContentActivity);
        assertTrue(shows(activity, "热门讨论"));
        // The popular topics screen uses the same rv_recommend id for its list.
        RecyclerView list = activity.findViewById(R.id.rv_recommend);
        waitRow(list, "欢迎来到示例社区");
        // Topic 2 has the seed's replies; then the newest activity first.
        assertTrue(Host.texts(list.getChildAt(0)).contains("我的第一次分享"));
        assertTrue(Host.texts(list.getChildAt(1)).contains("有个问题想请教大家"));
        // Turned, the screen keeps its one list.
        ActivityController<?> controller = host.started.get(host.started.size() - 1);
        controller.recreate();
        Host.idle();
        // A single fragment after recreate means the restored list fragment was not joined by a
        // second copy.
        assertEquals(1, ((android.support.v4.app.FragmentActivity) controller.get()).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void openingATopicMarksItReadInEveryList() {
        HomeActivity home = host.start(HomeActivity.class);
        RecyclerView recommended = home.findViewById(R.id.rv_recommend), latest = home.findViewById(R.id.rv_new);
        View row = waitRow(recommended, "我的第一次分享");
        waitRow(latest, "我的第一次分享");
        // Unread titles are black.
        assertEquals(color(R.color.black), titleColor(row));

        row.performClick();
        Intent opened = nextStarted();
        assertEquals(TopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("intent_topic_id"));
        // The settle lets the read state reach both lists before their colours are read.
        Host.settle(200);
        assertEquals(color(R.color.gray), titleColor(row(recommended, "我的第一次分享")));
        assertEquals(color(R.color.gray), titleColor(row(latest, "我的第一次分享")));
        // Another topic in the same list stays black, so only the opened topic is marked as read.
        assertEquals(color(R.color.black), titleColor(row(latest, "有个问题想请教大家")));
    }

    @Test
    public void anEmptyFeedShowsNoTopicsAndNoDot() {
        SessionResponse admin = phoneOf("13800000000", "admin123");
        // The admin deletes all three seeded topics; each send asserts respCode 0.
        for (String id : new String[]{"1", "2", "3"}) send(admin, new DeleteTopicRequest(id));
        HomeActivity home = host.start(HomeActivity.class);
        RecyclerView recommended = home.findViewById(R.id.rv_recommend), latest = home.findViewById(R.id.rv_new);
        KoalaSwipeRefreshLayout spinRecommended = home.findViewById(R.id.sr_recommend), spinLatest = home.findViewById(R.id.sr_new);
        // Both spinners off means both feeds have answered.
        Host.waitFor("feeds loaded", () -> !spinRecommended.isRefreshing() && !spinLatest.isRefreshing(), 10000);
        waitRow(recommended, "经验分享");
        // Even with no topics, the recommended list keeps two rows, one of them showing 经验分享,
        // while the latest list is empty.
        assertEquals(2, recommended.getAdapter().getItemCount());
        assertEquals(0, latest.getAdapter().getItemCount());
        assertFalse(dotShown(home));
    }
}
