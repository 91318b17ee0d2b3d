/*
 * Covers the boards tab and the board page. The first test checks a board row's unread count: it
 * equals the board's today_topics_count after a new topic. Opening the board page, from the row or
 * by id in an intent, stores that count as read under "moreSpace", and the row then hides its
 * counter. The second test publishes eleven topics and checks that the page loads them in pages of
 * ten after its header. It then opens the moderators and a moderator's profile, publishes a new
 * topic from the page through the board choice screen, and pulls to refresh.
 */
package com.calmevel.kouqiang.ui.fragment.board;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BoardInfoRequest;
import com.calmevel.kouqiang.network.request.PublishTopicRequest;
import com.calmevel.kouqiang.network.response.BoardInfoResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.ui.function.publishtopic.TopicBoardSelectActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

import static com.calmevel.kouqiang.ui.fragment.home.TopicDetailTest.row;
import static org.junit.Assert.*;

/** The boards tab and the board page. */
public class BoardTest extends AppTest {

    private static void publish(String board, String title) {
        // Publishes synchronously as the logged-in user and fails unless respCode is 0; the body
        // is the title wrapped in a paragraph tag.
        PublishTopicRequest request = new PublishTopicRequest(board);
        request.addParams("title", title);
        request.addParams("body", "<p>" + title + "</p>");
        assertEquals(0, new RequestLogic.Builder().setTaskId("test").setRequest(request).build().executeSync(TopicDetailResponse.class).respCode);
    }

    private static Intent next() {
        // Takes the next activity start recorded by Robolectric, or null if there is none.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void boardListShowsTodaysUnreadUntilBoardPageIsSeen() {
        login("13800000001", "alice123");
        publish("3", "今天的新问题");
        // The expected count is read from the server rather than fixed, so it also counts topics
        // posted earlier today.
        int today = new RequestLogic.Builder().setTaskId("test").setRequest(new BoardInfoRequest("3")).build()
                .executeSync(BoardInfoResponse.class).today_topics_count;
        HomeActivity home = host.start(HomeActivity.class);
        home.findViewById(R.id.boards).performClick();
        Host.waitFor("boards tab", () -> home.getCurrentFragment() instanceof BoardFragment && shows(home, "问答求助"), 10000);
        RecyclerView rv = home.getCurrentFragment().getView().findViewById(R.id.rv);
        // row finds the list row that shows the given text.
        TextView unread = row(rv, "问答求助").findViewById(R.id.board_item_topic_today_count);
        assertEquals(String.valueOf(today), unread.getText().toString());
        // Showing the tab already creates the read record under "moreSpace".
        assertNotNull(PreferencesStore.getInstance().getBoardRead().readDataList.get("moreSpace"));

        row(rv, "问答求助").performClick();
        Activity page = host.follow();
        assertTrue(page instanceof BoardContentActivity);
        // The count is saved asynchronously as a string under the board id "3", hence the wait.
        Host.waitFor("read saved", () -> String.valueOf(today).equals(PreferencesStore.getInstance().getBoardRead().readDataList.get("moreSpace").todayRead.get("3")), 10000);
        // Going back returns to the boards list, whose counter must now be hidden.
        page.onBackPressed();
        Host.idle();
        assertFalse(visible(row(rv, "问答求助").findViewById(R.id.board_item_topic_today_count)));

        // Opened again by id, as a banner opens it, the board stays read.
        Activity again = host.start(new Intent(RuntimeEnvironment.getApplication(), BoardContentActivity.class).putExtra("intent_board_id", "3"));
        Host.waitFor("board header", () -> shows(again, "有问题就来问"), 10000);
        again.onBackPressed();
        Host.idle();
        assertFalse(visible(row(rv, "问答求助").findViewById(R.id.board_item_topic_today_count)));
    }

    @Test
    public void boardPageShowsHeaderTopicsInPagesModeratorsAndNewTopic() throws Exception {
        login("13800000002", "bob12345");
        for (int i = 1; i <= 11; i++) publish("2", "新话题" + i);
        // As a banner opens it: the board's id and name only.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardContentActivity.class)
                .putExtra("intent_toolbar_titile", "经验分享").putExtra("intent_board_id", "2");
        BoardContentActivity page = host.start(intent);
        RecyclerView rv = page.findViewById(R.id.rv);
        // Item counts include the header row, so the first page holds ten topics.
        Host.waitFor("first page", () -> shows(page, "分享你的经验和心得") && rv.getAdapter().getItemCount() == 1 + 10, 10000);
        // Scrolling to the last loaded row fetches page two. The board then lists twelve topics:
        // the eleven new ones and "我的第一次分享".
        rv.scrollToPosition(10);
        Host.waitFor("second page", () -> rv.getAdapter().getItemCount() == 1 + 12, 10000);
        assertNotNull(row(rv, "我的第一次分享"));

        // The moderator area in the header opens the moderator list, which shows bob.
        row(rv, "分享你的经验和心得").findViewById(R.id.web_master_layout).performClick();
        Activity moderators = host.follow();
        assertTrue(moderators instanceof BoardModeratorActivity);
        assertTrue(shows(moderators, "bob"));
        row(moderators.findViewById(R.id.rv), "bob").performClick();
        Intent profile = next();
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the chosen moderator as a Serializable User under
        // "intent_user".
        assertEquals("bob", ((User) profile.getSerializableExtra("intent_user")).username);

        // The toolbar's right action starts the editor with the board's id.
        page.findViewById(R.id.right_layout).performClick();
        Intent publish = next();
        assertEquals(PublishBoardContentActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("2", publish.getStringExtra("intent_board_id"));
        // The editor hands the topic to the board choice, which publishes it.
        TopicDetailResponse topic = new TopicDetailResponse();
        topic.title = "从版块发布";
        topic.body = "<p>正文</p>";
        // The board choice screen is started directly with what the editor passes: the topic, an
        // empty image list and the board id.
        Activity select = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicBoardSelectActivity.class)
                .putExtra("intent_publish_data", topic).putExtra("intent_publish_image", new ArrayList<String>()).putExtra("intent_board_id", "2"));
        Host.waitFor("boards", () -> shows(select, "经验分享"), 10000);
        row(select.findViewById(R.id.rv), "经验分享").performClick();
        select.findViewById(R.id.action_commit).performClick();
        // The open board page must grow to the header plus thirteen topics, with the new topic as
        // the first topic row.
        Host.waitFor("new topic on top", () -> rv.getAdapter().getItemCount() == 1 + 13, 10000);
        rv.scrollToPosition(0);
        Host.idle();
        assertTrue(Host.texts(rv.getChildAt(0)).contains("从版块发布"));
        // A pull empties the page until the board is back; a scroll meanwhile finds no stale rows.
        pull(page.findViewById(R.id.sr));
        rv.scrollBy(0, 3000);
        Host.waitFor("page 1 again", () -> shows(page, "分享你的经验和心得") && shows(page, "从版块发布"), 10000);
    }
}
