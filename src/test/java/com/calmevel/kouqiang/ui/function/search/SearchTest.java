/*
 * Drives the app under Robolectric through its two search screens: the home toolbar search, whose
 * pager holds a topics page and a users page, and the mention picker, which lists a topic's
 * repliers or searches users by keyword. Each test publishes or logs in against the backend,
 * starts activities through the host, and then uses Host.waitFor to run the main looper until
 * network results reach the lists. It then checks adapter counts, keyword highlighting, empty
 * layouts, the refresh spinner and the intents that tapped rows start.
 */
package com.calmevel.kouqiang.ui.function.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.phoneOf;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.publish;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.row;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.scrollToEnd;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTest {

    @Test
    public void theHomeSearchFindsTopicsAndUsersPageByPage() {
        SessionResponse bob = phoneOf("13800000002", "bob12345");
        // Bob's eleven new topics all contain the keyword; the other match is the older topic
        // found at the end of page two.
        for (int i = 1; i <= 11; i++) publish(bob, "2", "分享" + i);
        HomeActivity home = host.start(HomeActivity.class);
        View content = home.findViewById(R.id.home_search_content);
        home.findViewById(R.id.toolbar_search).performClick();
        // The pager may be inflated after the panel turns visible, so the wait needs both
        // conditions before findViewById is read below.
        Host.waitFor("search pages", () -> visible(content) && content.findViewById(R.id.search_viewPager) != null, 5000);
        ViewPager pages = content.findViewById(R.id.search_viewPager);
        // Running the looper lets the pager create its pages; child 0 is then the topics page and
        // child 1 the users page.
        Host.idle();
        RecyclerView topics = pages.getChildAt(0).findViewById(R.id.search_list), users = pages.getChildAt(1).findViewById(R.id.search_list);
        EditText input = home.findViewById(R.id.toolbar_search_input);

        // Twelve topics match: ten on the first page, the rest when the list is scrolled to its end.
        input.setText("分享");
        // The last topic published is expected among the first ten rows.
        waitRow(topics, "分享11");
        assertEquals(10, topics.getAdapter().getItemCount());
        scrollToEnd(topics);
        // The first scroll to the end asks for page two, which brings the count from 10 to 12.
        Host.waitFor("page 2", () -> topics.getAdapter().getItemCount() == 12, 10000);
        // A second scroll brings the newly appended rows into view so waitRow can find the older
        // topic.
        scrollToEnd(topics);
        View hit = waitRow(topics, "我的第一次分享");
        // Title and body show as plain text, the keyword highlighted.
        TextView title = hit.findViewById(R.id.topic_item_title), body = hit.findViewById(R.id.topic_item_desc);
        assertEquals("第一次发帖，分享一点入门心得：多看、多问、多动手。", body.getText().toString());
        for (TextView t : new TextView[]{title, body}) {
            Spanned text = (Spanned) t.getText();
            // Only the first colour span is checked, and its start and end must enclose exactly
            // the keyword.
            ForegroundColorSpan key = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
            assertEquals("分享", text.subSequence(text.getSpanStart(key), text.getSpanEnd(key)).toString());
        }
        hit.performClick();
        // The click only records the intent, so it is read here without starting the topic screen.
        Intent topic = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("2", topic.getStringExtra("intent_topic_id"));
        // The users page searched the same keyword, and no user matches it.
        Host.waitFor("no user found", () -> visible(pages.getChildAt(1).findViewById(R.id.search_null_layout)), 10000);

        input.setText("bob");
        // The query changed before the switch, so both pages search "bob".
        pages.setCurrentItem(1);
        waitRow(users, "bob").performClick();
        // Starts the recorded profile intent, as the system would.
        Activity profile = host.follow();
        assertTrue(profile instanceof MyProfileActivity);
        assertEquals("bob", ((User) profile.getIntent().getSerializableExtra("intent_user")).username);
        Host.waitFor("no topic found", () -> visible(pages.getChildAt(0).findViewById(R.id.search_null_layout)), 10000);
        assertFalse(visible(topics));

        home.findViewById(R.id.toolbar_back).performClick();
        Host.waitFor("search closed", () -> !visible(content), 5000);
    }

    @Test
    public void onATopicTheKeywordsResultsAreRefreshedAndClearingItBringsBackJustTheRepliers() throws Exception {
        // The picker is opened for topic "2", the same topic the first test found by keyword.
        login("13800000001", "alice123");
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), AtChooseActivity.class)
                .putExtra("intent_topic_id", "2").putExtra("intent_at_tag", 4120));
        RecyclerView users = picker.findViewById(R.id.search_list);
        SwipeRefreshLayout refresh = picker.findViewById(R.id.search_refresh);
        // Topic 2's repliers: bob and alice.
        waitRow(users, "bob");
        // With no keyword the list holds only the repliers.
        assertEquals(2, users.getAdapter().getItemCount());
        EditText input = picker.findViewById(R.id.search_edit);
        input.setText("carol");
        waitRow(users, "carol");
        // Pulling to refresh repeats the keyword search and must still leave one row, carol.
        pull(refresh);
        Host.waitFor("the refresh", () -> !refresh.isRefreshing(), 10000);
        assertEquals(1, users.getAdapter().getItemCount());
        assertTrue(Host.texts(users.getChildAt(0)).contains("carol"));
        input.setText("");
        waitRow(users, "bob");
        // Waiting for the spinner to stop keeps the count from being read while the repliers are
        // still loading.
        Host.waitFor("the repliers", () -> !refresh.isRefreshing(), 10000);
        assertEquals(2, users.getAdapter().getItemCount());
    }

    @Test
    public void theSpinnerStopsWhenATopicsRepliersCannotBeLoaded() {
        login("13800000001", "alice123");
        // The topic is gone by the time its mention picker asks for its repliers.
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), AtChooseActivity.class)
                .putExtra("intent_topic_id", "99").putExtra("intent_at_tag", 4120));
        // With topic "99" the replier request fails, and the failure path must still end the
        // refresh.
        SwipeRefreshLayout refresh = picker.findViewById(R.id.search_refresh);
        Host.waitFor("the spinner stopped", () -> !refresh.isRefreshing(), 10000);
    }
}
