/*
 * Exercises MoreAdapter, which maps each data item to a registered view type by class, together
 * with several of the app's card view types. Label is a minimal view type that prints its name and
 * the item, so the rows read back show which registration bound which item. show attaches an
 * adapter to a real RecyclerView in a new activity. rebound instead binds a single holder twice,
 * so a card that does not reset a view on recycling still shows state from its first item. JSON
 * fixtures use single quotes, and json turns them into double quotes before parsing. The tests
 * also cover the poly link, global view types, MoreTypeAsserts, OnLoadMoreListener and
 * removeFooter.
 */
package com.calmevel.kouqiang.moretype.more;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.moretype.card.DraftViewType;
import com.calmevel.kouqiang.moretype.card.InformCommentViewType;
import com.calmevel.kouqiang.moretype.card.InformReplyViewType;
import com.calmevel.kouqiang.moretype.card.InformViewType;
import com.calmevel.kouqiang.moretype.card.JoinSpacePeopleViewType;
import com.calmevel.kouqiang.moretype.card.MyProfileReplyViewType;
import com.calmevel.kouqiang.moretype.card.MyUserHeaderViewType;
import com.calmevel.kouqiang.moretype.card.TopicDetailHeaderViewType;
import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.network.response.NotificationResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.Footer;
import com.calmevel.kouqiang.network.response.model.JoinSpace;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.network.response.model.Topic;
import com.calmevel.kouqiang.persistence.TopicDraft;
import com.calmevel.kouqiang.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MoreAdapterTest extends AppTest {

    /** A row that shows its name and the item. */
    private static class Label implements MoreViewType<Object, RecyclerView.ViewHolder> {
        final String name;
        final int type;

        Label(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public int getViewType() {
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // The holder wraps a bare TextView, and the empty anonymous subclass is needed because
            // RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Object model) {
            ((TextView) holder.itemView).setText(name + " " + model);
        }
    }

    /**
     * A marker type with no instances; the poly link maps strings starting with "#" to it, so they
     * take the tag row.
     */
    private interface Tag {
    }

    private static RecyclerView show(MoreAdapter adapter) {
        // setup drives the activity through create, start and resume. setContentView then attaches
        // the list to a window so that the layout pass run by idle creates child rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        Host.idle();
        return rv;
    }

    @Test
    public void rowsTakeTheViewTypeOfTheirClassOrPolyLink() {
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        adapter.register(Integer.class, new Label("number", 2));
        adapter.register(Tag.class, new Label("tag", 3));
        // For "#b" the link returns Tag.class, so the tag row binds it; "a" falls back to String
        // and 7 to Integer.
        adapter.setPolyLink(item -> item instanceof String && ((String) item).startsWith("#") ? Tag.class : item.getClass());
        adapter.setData(Arrays.asList("a", 7, "#b"));
        RecyclerView rv = show(adapter);
        assertEquals(Arrays.asList("text a", "number 7", "tag #b"), Host.texts(rv));

        // Registering Integer again replaces the earlier binding, so after a data change the 7 row
        // reads "count 7".
        adapter.register(Integer.class, new Label("count", 4));
        adapter.notifyDataSetChanged();
        Host.idle();
        assertEquals(Arrays.asList("text a", "count 7", "tag #b"), Host.texts(rv));
    }

    @Test
    public void globalRowsComeInWithUseGlobalViewTypeAndTheAssertNamesWhatIsMissing() {
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        List<Object> data = Arrays.asList("a", new Division(2, R.color.focus), new Footer());
        // Only String is registered, so the check must throw an IllegalStateException whose
        // message names Division's class.
        try {
            MoreTypeAsserts.assertAllRegistered(adapter, data);
            fail("Division has no view type yet");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Division.class.getName()));
        }

        // After useGlobalViewType, Division and Footer rows resolve without their own
        // registration; the footer row's view type is its layout id.
        adapter.useGlobalViewType();
        MoreTypeAsserts.assertAllRegistered(adapter, data);
        adapter.setData(data);
        RecyclerView rv = show(adapter);
        // All three items are laid out, one row each.
        assertEquals(3, rv.getChildCount());
        assertEquals(R.layout.item_view_footer, rv.getChildViewHolder(rv.getChildAt(2)).getItemViewType());
    }

    /**
     * Every single quote becomes a double quote, so fixture text cannot contain a literal
     * apostrophe.
     */
    private static <T> T json(Class<T> type, String json) {
        return KoalaGson.fromJson(type, json.replace('\'', '"'));
    }

    /** Binds one row of the card to the first item and then, as a recycled row, to the second; the row's view. */
    private static View rebound(Class<?> itemClass, MoreViewType<?, ?> card, Object first, Object second) {
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(itemClass, card);
        adapter.setData(Arrays.asList(first, second));
        RecyclerView rv = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        return holder.itemView;
    }

    /**
     * A user fixture, and an image attachment whose meta gives width 100 and height 80 as strings.
     */
    private static final String USER = "{'id':'u1','username':'alice','avatar':{'url':'http://a/1.png'},'badges':0}";
    private static final String IMAGE = "{'url':'http://a/2.jpg','type':'image','meta':{'w':'100','h':'80'}}";

    private static List<?> notifications(String... items) {
        // merge() turns the parsed notifications into the rows that the loop below binds two at a
        // time.
        return json(NotificationResponse.class, "{'notifications':[" + String.join(",", items) + "]}").merge();
    }

    private static String notification(String kind, String content) {
        // id and ts are fixed, so only kind and content vary between fixtures.
        return "{'id':'1','ts':'1500000000','kind':'" + kind + "','notifier':" + USER + ",'content':" + content + "}";
    }

    @Test
    public void recycledCardRowsShowTheirNewItem() {
        // The first draft has a text paragraph and the second has none, so "第一段" still showing
        // would mean the recycled row kept the old paragraph.
        View draft = rebound(TopicDraft.class, new DraftViewType(null), json(TopicDraft.class, "{'title':'一','date':'1500000000','contents':[{'type':'text','content':'第一段'}]}"),
                json(TopicDraft.class, "{'title':'二','date':'1500000000'}"));
        assertFalse(Host.texts(draft).contains("第一段"));

        // The first reply has an empty body, so the second reply's body must appear after
        // rebinding.
        View comment = rebound(Replies.class, new InformCommentViewType(), json(Replies.class, "{'body':'','ts':'1500000000','user':" + USER + ",'attachment':" + IMAGE + "}"),
                json(Replies.class, "{'body':'有图的回复','ts':'1500000000','user':" + USER + ",'attachment':" + IMAGE + "}"));
        assertTrue(Host.texts(comment).contains("有图的回复"));

        // topicReplied is listed twice so that it can come first in two of the pairs.
        String topicReplied = notification("topic_replied", "{'topic':{'id':'7','title':'话题'},'reply':{'body':'评论'}}");
        List<?> rows = notifications(topicReplied, notification("reply_replied", "{'parent_reply':{'body':'带附件的回复','attachment':{'type':'file'}},'child_reply':{'body':'回复'}}"),
                topicReplied, notification("mentioned_in_child_reply", "{'parent_reply':{'body':'被提到'},'child_reply':{'body':'@bob'}}"),
                notification("user_unban", "{}"), notification("user_banned", "{'end_ts':1500003600}"));
        // Each step binds row i and then row i + 1 onto the same holder, so the row count must be
        // even.
        for (int i = 0; i < rows.size(); i += 2) {
            View inform = rebound(NotificationResponse.MergeNotification.class, new InformViewType(), rows.get(i), rows.get(i + 1));
            View content = inform.findViewById(R.id.inform_item_inform_content_layout);
            // Every rebound content area must be visible and carry no click listener; i is the
            // message, so a failure names the pair.
            assertTrue(i + "", content.getVisibility() == View.VISIBLE && !content.hasOnClickListeners());
            // In the first pair, the content must show the parent reply's body, which has a file
            // attachment.
            if (i == 0) assertTrue(Host.texts(content).contains("带附件的回复"));
        }

        View join = rebound(JoinSpace.class, new JoinSpacePeopleViewType(null, null), json(JoinSpace.class, "{'state':'pending','user':" + USER + "}"),
                json(JoinSpace.class, "{'state':'rejected','user':" + USER + "}"));
        // Rebinding from a pending request to a rejected one must leave the allow button blank.
        assertEquals("", ((TextView) join.findViewById(R.id.allow)).getText().toString());

        View reply = rebound(Replies.class, new MyProfileReplyViewType(), json(Replies.class, "{'topic':{'title':'话题'},'body':'看图','attachment':" + IMAGE + "}"),
                json(Replies.class, "{'topic':{'title':'话题'},'body':'附件回复','attachment':{'type':'file'}}"));
        assertTrue(Host.texts(reply).contains("附件回复"));

        // A bare SessionResponse follows an admin with badges 2, and the medal shown for the first
        // must not remain visible.
        View header = rebound(SessionResponse.class, new MyUserHeaderViewType(), json(SessionResponse.class, "{'id':'u1','username':'admin','badges':2}"), new SessionResponse());
        assertFalse(header.findViewById(R.id.user_medal).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cardsShowTheImageMarkTheZoomUrlAndAMissingAvatar() {
        View reply = rebound(Replies.class, new MyProfileReplyViewType(), json(Replies.class, "{'topic':{'title':'话题'},'body':'文字'}"),
                json(Replies.class, "{'topic':{'title':'话题'},'body':'看图','attachment':" + IMAGE + "}"));
        // The first reply has no attachment and the second has an image, so the rebound row must
        // prefix the body with "[图片]".
        assertTrue(Host.texts(reply).contains("[图片]看图"));

        Replies withImage = json(Replies.class, "{'body':'图','ts':'1500000000','user':" + USER + ",'attachment':" + IMAGE + "}");
        // After a click, the image's tag under icc_tag_image_original_path must hold the
        // attachment url followed by the resize suffix that StringUtils.buildImageResize builds
        // for that view.
        View image = rebound(Replies.class, new InformReplyViewType(json(Topic.class, "{'title':'话题'}"), null), withImage, withImage).findViewById(R.id.inform_comment_image);
        image.performClick();
        assertEquals("http://a/2.jpg" + StringUtils.buildImageResize(image), image.getTag(R.id.icc_tag_image_original_path));

        // The topic prefix is left open, so each fixture closes the user and topic objects itself,
        // with or without an avatar.
        String topic = "{'ts':'1500000000','board':{'name':'综合讨论'},'user':{'username':'carol'";
        View header = rebound(TopicDetailResponse.class, new TopicDetailHeaderViewType(), json(TopicDetailResponse.class, topic + ",'avatar':{'url':'http://a/3.png'}}}"),
                json(TopicDetailResponse.class, topic + "}}"));
        assertTrue(Host.texts(header).contains("carol"));
        // The second header has no avatar url, so the avatar view must be hidden rather than keep
        // the first avatar.
        assertFalse(header.findViewById(R.id.topic_detail_header_avatar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadMoreFiresOnceAtTheEndAndRemoveFooterDropsEveryFooter() {
        final List<String> calls = new ArrayList<>();
        // One-element arrays let the anonymous listener read a flag that the test flips and record
        // calls that the test checks.
        final boolean[] hasMore = {false};
        OnLoadMoreListener listener = new OnLoadMoreListener() {
            @Override
            public boolean isHasMore() {
                return hasMore[0];
            }

            @Override
            public void showFooter(View v) {
                calls.add("footer");
            }

            @Override
            public void onLoadMore(View v) {
                calls.add("load");
            }
        };
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < 40; i++) data.add("row " + i);
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        adapter.setData(data);
        RecyclerView rv = show(adapter);
        rv.addOnScrollListener(listener);

        // With hasMore false, reaching the last of 40 rows calls neither showFooter nor
        // onLoadMore.
        rv.scrollToPosition(39);
        Host.idle();
        assertEquals("nothing more to load", Collections.emptyList(), calls);

        hasMore[0] = true;
        rv.scrollToPosition(0);
        Host.idle();
        assertEquals("not at the end yet", Collections.emptyList(), calls);
        // Two trips to the end with hasMore true yield a single "footer" and then a single "load",
        // so the second arrival does not fire again.
        rv.scrollToPosition(39);
        Host.idle();
        rv.scrollToPosition(0);
        Host.idle();
        rv.scrollToPosition(39);
        Host.idle();
        assertEquals(Arrays.asList("footer", "load"), calls);

        List<Object> page = new ArrayList<>(Arrays.asList(new Footer(), "a", new Footer(), new Footer()));
        // removeFooter strips every Footer in place, whether leading or adjacent, leaving only
        // "a".
        listener.removeFooter(page);
        assertEquals(Collections.singletonList("a"), page);
    }
}
