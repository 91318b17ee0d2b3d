/*
 * Covers writing and publishing topics: the editor `PublishBoardContentActivity`, the board
 * chooser `TopicBoardSelectActivity`, and the server they post to. Tests then read results back
 * with the app's own synchronous `RequestLogic` requests (`newest`, `topic`) instead of through
 * the UI. Further cases cover image upload and its failure, the title and board checks, editing a
 * published topic, drafts in `TopicDatabase`, @-mentions via `AtChooseActivity` (including
 * rotation), and video links. The helpers `write`/`type` fill the editor the way typing does,
 * `next` opens the chooser once its three boards load, and `publish` waits until both screens
 * finish.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.BoardsIdTopicRequest;
import com.calmevel.kouqiang.network.request.GetUserRolesRequest;
import com.calmevel.kouqiang.network.request.TopicDetailRequest;
import com.calmevel.kouqiang.network.request.TopicsRequest;
import com.calmevel.kouqiang.network.request.UpdateUserInfoRequest;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.TopicsResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.persistence.TopicDatabase;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.me.DraftsActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.phoneOf;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.send;
import static com.calmevel.kouqiang.ui.fragment.home.HomeFeedsTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PublishTopicTest extends AppTest {

    /** Alice's editor with a title and a text typed. */
    private PublishBoardContentActivity aliceWrites(String title, String text) {
        // Logging in first gives the editor a session to publish with.
        login("13800000001", "alice123");
        PublishBoardContentActivity editor = host.start(PublishBoardContentActivity.class);
        write(editor, title, text);
        return editor;
    }

    /** Alice's editor with a title, a text and a photo picked in the picker. */
    private PublishBoardContentActivity editorWithPhoto(String title, String text) throws Exception {
        PublishBoardContentActivity editor = aliceWrites(title, text);
        // The photo must exist in Pictures before the picker opens, so the picker can list it.
        photo();
        editor.findViewById(R.id.activity_publish_topic_select_photo).performClick();
        pickNewestPhoto();
        RecyclerView items = editor.findViewById(R.id.id_edit_component);
        // The editor's item list grows to 3 entries once the picked image is inserted after the
        // text at position 0.
        Host.waitFor("the picked image in the editor", () -> items.getAdapter().getItemCount() == 3, 10000);
        return editor;
    }

    @Test
    public void newTopicWithTextAndImageIsPublishedOnTheChosenBoard() throws Exception {
        PublishBoardContentActivity editor = editorWithPhoto("周末徒步路线推荐", "从山脚出发大约三小时。");
        TopicBoardSelectActivity chooser = next(editor);
        RecyclerView boards = chooser.findViewById(R.id.rv);
        // Row 2 is the third board; tapping it must move the selection mark away from row 0.
        boards.getChildAt(2).performClick();
        Host.idle();
        assertTrue(visible(boards.getChildAt(2).findViewById(R.id.board_item_select)));
        assertFalse(visible(boards.getChildAt(0).findViewById(R.id.board_item_select)));
        publish(chooser, editor);

        // The topic must land on board "3", the board of the row tapped above.
        TopicDetailResponse topic = newest(new BoardsIdTopicRequest("3"));
        assertEquals("周末徒步路线推荐", topic.title);
        // The same topic is also the newest one across all boards.
        assertEquals(topic.id, newest(new TopicsRequest()).id);
        // The body is HTML: the typed paragraph, then a figure whose image points to an https URL.
        assertTrue(topic.body, topic.body.startsWith("<p>从山脚出发大约三小时。</p>\n<figure><img src=\"https://"));
        // Captures the storage host and path of the uploaded JPEG under `topics/images/`; the
        // attachment URL must be exactly that image.
        Matcher image = Pattern.compile("src=\"https://(stub-bucket\\.oss-[^/]+/topics/images/\\w+\\.jpg)\"").matcher(topic.body);
        assertTrue(topic.body, image.find());
        assertEquals("https://" + image.group(1), topic.attachment_url);
        // The uploaded object, read back from the storage stand-in as the OSS SDK wrote it.
        try (InputStream in = new URL("http://" + image.group(1)).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertNotNull(uploaded);
            // The aspect ratio of the 400×300 photo must survive upload: 4 × 300 = 3 × 400 = 1200,
            // which also holds for any scaled size of the same shape.
            assertEquals(4 * uploaded.getHeight(), 3 * uploaded.getWidth());
        }
    }

    @Test
    public void aFailedImageUploadPublishesNothing() throws Exception {
        TopicBoardSelectActivity chooser = next(editorWithPhoto("上传失败的帖子", "配图如下。"));
        // The app's cache is cleared before the upload: the picked image's copy is gone.
        for (File copy : SDCardUtil.getUploadTopicImageCache().listFiles()) copy.delete();
        chooser.findViewById(R.id.action_commit).performClick();
        Host.waitFor("the error", () -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        Host.settle(500);
        // A failed upload leaves the chooser open and publishes no topic with this title.
        assertFalse(chooser.isFinishing());
        assertFalse("上传失败的帖子".equals(newest(new TopicsRequest()).title));
    }

    @Test
    public void titleUnderFourCharactersIsRefused() {
        // The title here has three characters, one short of the four-character minimum.
        PublishBoardContentActivity editor = aliceWrites("短标题", "正文内容");
        editor.findViewById(R.id.toolbar_commit).performClick();
        Host.idle();
        assertEquals("标题至少 4 个字", ShadowToast.getTextOfLatestToast());
        // `follow` returning null shows that the refused title started no activity.
        assertNull(host.follow());
    }

    @Test
    public void publishWithNoBoardChosenIsRefused() {
        login("13800000001", "alice123");
        // Written from the page of a board that no longer exists: no board is chosen in the list.
        PublishBoardContentActivity editor = host.start(new Intent(RuntimeEnvironment.getApplication(),
                PublishBoardContentActivity.class).putExtra("intent_board_id", "99"));
        write(editor, "没有版块的帖子", "正文内容");
        TopicBoardSelectActivity chooser = next(editor);
        RecyclerView boards = chooser.findViewById(R.id.rv);
        for (int i = 0; i < boards.getChildCount(); i++) {
            assertFalse(visible(boards.getChildAt(i).findViewById(R.id.board_item_select)));
        }
        chooser.findViewById(R.id.action_commit).performClick();
        Host.settle(500);
        // Committing with no board selected is refused by toast, and nothing is published.
        assertEquals("请选择版块", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        assertFalse("没有版块的帖子".equals(newest(new TopicsRequest()).title));
    }

    @Test
    public void ownTopicIsEditedFromTheTopicScreen() {
        login("13800000001", "alice123");
        // The roles the home screen fetches on start decide the topic menu.
        PreferencesStore.getInstance().saveUserRoles(new RequestLogic.Builder().setTaskId("test_roles")
                .setRequest(new GetUserRolesRequest()).build().executeSync(UserRolesResponse.class));
        TopicDetailActivity detail = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class)
                .putExtra("intent_topic_id", "2"));
        Host.waitFor("the topic", () -> shows(detail, "我的第一次分享"), 10000);
        // The toolbar's right-hand area opens the popup menu that `menuItem` then searches.
        detail.findViewById(R.id.toolbar).findViewById(R.id.right_layout).performClick();
        Host.idle();
        menuItem(R.id.action_edit);
        PublishBoardContentActivity editor = (PublishBoardContentActivity) host.follow();

        EditText title = editor.findViewById(R.id.fragment_board_publish_title);
        assertEquals("我的第一次分享", title.getText().toString());
        EditText body = bodyText(editor);
        assertEquals("第一次发帖，分享一点入门心得：多看、多问、多动手。", body.getText().toString());
        // Both edits are appended to the end of the existing title and body text.
        type(title, "（修订）");
        type(body, "记得做笔记。");
        editor.findViewById(R.id.toolbar_commit).performClick();
        // The editor finishing means the edit was saved; the topic screen must then reload and
        // show the new title.
        Host.waitFor("the edit saved", editor::isFinishing, 10000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        Host.waitFor("the topic screen refreshed", () -> shows(detail, "我的第一次分享（修订）"), 10000);
        // The appended text joins the original paragraph, so the body stays a single `<p>`.
        assertEquals("<p>第一次发帖，分享一点入门心得：多看、多问、多动手。记得做笔记。</p>\n", topic("2").body);
    }

    @Test
    public void draftsAreSavedListedDeletedOpenedAndPublished() {
        login("13800000001", "alice123");
        // Begun on board 1's page, so the draft of this new topic carries a board.
        PublishBoardContentActivity editor = host.start(new Intent(RuntimeEnvironment.getApplication(),
                PublishBoardContentActivity.class).putExtra("intent_board_id", "1"));
        write(editor, "读书笔记草稿", "第一章讲了习惯的力量。");
        saveOnLeaving(editor);
        editor = host.start(PublishBoardContentActivity.class);
        write(editor, "不要的草稿", "随手记");
        saveOnLeaving(editor);

        DraftsActivity drafts = host.start(DraftsActivity.class);
        RecyclerView list = drafts.findViewById(R.id.draft_list);
        assertEquals(2, list.getChildCount());
        assertTrue(shows(drafts, "读书笔记草稿") && shows(drafts, "第一章讲了习惯的力量。") && shows(drafts, "不要的草稿"));
        // Row 0 holds the draft saved last; a long press offers deleting it.
        list.getChildAt(0).performLongClick();
        positive(ShadowDialog.getLatestDialog());
        Host.waitFor("the draft deleted", () -> !shows(drafts, "不要的草稿"), 5000);
        // Deleting removes the draft from the database as well as from the list.
        assertEquals(1, TopicDatabase.getAllDraft().size());

        list.getChildAt(0).performClick();
        // Tapping the remaining draft reopens the editor with its title and body restored.
        editor = (PublishBoardContentActivity) host.follow();
        assertEquals("读书笔记草稿", ((EditText) editor.findViewById(R.id.fragment_board_publish_title)).getText().toString());
        assertEquals("第一章讲了习惯的力量。", bodyText(editor).getText().toString());
        TopicBoardSelectActivity chooser = next(editor);
        // Row 0, board 1, is preselected because the draft kept the board it was begun on.
        assertTrue(visible(((RecyclerView) chooser.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.board_item_select)));
        publish(chooser, editor);
        assertEquals("读书笔记草稿", newest(new BoardsIdTopicRequest("1")).title);
        // Publishing a draft deletes it; the drafts screen, still open, shows its empty layout.
        Host.waitFor("the drafts list emptied", () -> visible(drafts.findViewById(R.id.draft_null_layout)), 5000);
        assertTrue(TopicDatabase.getAllDraft().isEmpty());
    }

    @Test
    public void closingWithNoViewFocusedStillOffersTheDraft() {
        PublishBoardContentActivity editor = aliceWrites("没有焦点的草稿", "正文内容");
        // No view of the window holds the focus (Robolectric's getCurrentFocus is null).
        editor.findViewById(R.id.toolbar_close).performClick();
        positive(ShadowDialog.getLatestDialog());
        Host.idle();
        assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());
        assertEquals("没有焦点的草稿", TopicDatabase.getAllDraft().get(0).title);
    }

    @Test
    public void typingAtPicksAUserWhoIsMentionedInTheTopic() {
        PublishBoardContentActivity editor = aliceWrites("请教一个问题", "这个问题想请 ");
        EditText body = bodyText(editor);
        // Typing "@" through the Editable is what opens the mention picker.
        type(body, "@");
        Activity picker = host.follow();
        assertTrue(picker instanceof AtChooseActivity);
        type(picker.findViewById(R.id.search_edit), "bob");
        RecyclerView users = picker.findViewById(R.id.search_list);
        Host.waitFor("users found", () -> users.getChildCount() > 0, 10000);
        users.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // Picking a user replaces the typed "@" with "@bob " at the caret.
        assertEquals("这个问题想请 @bob ", body.getText().toString());

        publish(next(editor), editor);
        // The published body stores the mention as `@[id:name]`.
        assertTrue(newest(new TopicsRequest()).body.contains("@[c4a6e8f0b2d4f6a8c0e2a4c6e8b0d2f4:bob]"));
    }

    @Test
    public void mentionsOfNamesSharingABeginningStayApartAndThePickerSurvivesRotation() {
        // Renames the 13800000003 account to "bo", so two users' names begin with the same
        // letters.
        UpdateUserInfoRequest rename = new UpdateUserInfoRequest();
        rename.addParams("username", "bo");
        send(phoneOf("13800000003", "carol123"), rename);
        PublishBoardContentActivity editor = aliceWrites("请教两位", "请 ");
        EditText body = bodyText(editor);
        type(body, "@");
        host.follow();
        // The picker is rotated: it comes back with its one search list.
        ActivityController<? extends Activity> rotated = host.started.get(host.started.size() - 1);
        rotated.recreate();
        // After recreation the picker holds exactly one fragment; the recreated picker is then
        // used for the first pick.
        assertEquals(1, ((AtChooseActivity) rotated.get()).getSupportFragmentManager().getFragments().size());
        pick(rotated.get(), "bo");
        type(body, "和 ");
        type(body, "@");
        pick(host.follow(), "bob");
        // Each pick inserts its own name; "bo" and "bob" stay two separate mentions.
        assertEquals("请 @bo 和 @bob ", body.getText().toString());

        publish(next(editor), editor);
        String published = newest(new TopicsRequest()).body;
        // Each name is published with its own user's id, so the shorter name is not confused with
        // the longer.
        assertTrue(published, published.contains("@[e1f3a5c7e9b1d3f5a7c9e1b3d5f7a9c1:bo]")
                && published.contains("@[c4a6e8f0b2d4f6a8c0e2a4c6e8b0d2f4:bob]"));
    }

    /** In the mention picker, searches and picks the user of this name. */
    private static void pick(Activity picker, String name) {
        type(picker.findViewById(R.id.search_edit), name);
        // Waits until the search results show the name before clicking matching rows.
        waitRow(picker.findViewById(R.id.search_list), name);
        RecyclerView users = picker.findViewById(R.id.search_list);
        for (int i = 0; i < users.getChildCount(); i++) {
            if (Host.texts(users.getChildAt(i)).contains(name)) users.getChildAt(i).performClick();
        }
        // Picking a user must close the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void insertedVideoLinkShowsAndIsPublishedAsAFrame() {
        PublishBoardContentActivity editor = aliceWrites("推荐一个视频教程", "视频在下面：");
        editor.findViewById(R.id.activity_publish_topic_select_video).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_video_url)).setText("https://video.example.com/v/42");
        positive(dialog);
        Host.idle();
        // The inserted link is shown in the editor as its URL text.
        assertTrue(shows(editor, "https://video.example.com/v/42"));

        publish(next(editor), editor);
        // A video link is published as a 600×450 iframe.
        assertTrue(newest(new TopicsRequest()).body.contains(
                "<iframe src=\"https://video.example.com/v/42\" width=\"600\" height=\"450\"></iframe>"));
    }

    /** Picks an item of the popup menu on screen. */
    private static void menuItem(int id) {
        // Reads the most recent popup Robolectric recorded for the application, expected to be the
        // menu just opened.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // `performItemClick` goes through the list's item listener, as a tap on that row
                // would.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no item of the popup has the given id.
        throw new AssertionError("no such menu item");
    }

    /**
     * Depth-first search returning the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a title and the first paragraph, as the user does. */
    private static void write(Activity editor, String title, String text) {
        type(editor.findViewById(R.id.fragment_board_publish_title), title);
        type(bodyText(editor), text);
    }

    /** Types at the end of a field. */
    private static void type(EditText field, String text) {
        // Focus and caret go to the end, then `insert` appends through the Editable, so text
        // watchers see the change as typing.
        field.requestFocus();
        field.setSelection(field.length());
        field.getText().insert(field.length(), text);
    }

    private static EditText bodyText(Activity editor) {
        RecyclerView items = editor.findViewById(R.id.id_edit_component);
        // The body paragraph is the item at position 0 of the editor's list; it is found only
        // while that item is laid out.
        return (EditText) items.getLayoutManager().findViewByPosition(0);
    }

    /** The editor's "next": the board list opens and loads. */
    private TopicBoardSelectActivity next(Activity editor) {
        // The toolbar commit acts as "next" and opens the board chooser.
        editor.findViewById(R.id.toolbar_commit).performClick();
        TopicBoardSelectActivity chooser = (TopicBoardSelectActivity) host.follow();
        RecyclerView boards = chooser.findViewById(R.id.rv);
        // The chooser is ready once all three boards from the server are shown.
        Host.waitFor("the boards", () -> boards.getChildCount() == 3, 10000);
        return chooser;
    }

    private static void publish(Activity chooser, Activity editor) {
        chooser.findViewById(R.id.action_commit).performClick();
        // Publishing ends with both the chooser and the editor finishing; 20 seconds allows for
        // uploads.
        Host.waitFor("the topic published", () -> chooser.isFinishing() && editor.isFinishing(), 20000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
    }

    private static void saveOnLeaving(PublishBoardContentActivity editor) {
        // The window's focus, as the device reports it (Robolectric leaves getCurrentFocus null).
        Shadows.shadowOf(editor).setCurrentFocus(editor.getWindow().getDecorView().findFocus());
        editor.onBackPressed();
        positive(ShadowDialog.getLatestDialog());
        Host.idle();
        assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());
        // Saving on leaving confirms the dialog and closes the editor.
        assertTrue(editor.isFinishing());
    }

    private static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The newest topic of a list, read with the app's own requests. */
    private static TopicDetailResponse newest(BaseRequest list) {
        TopicsResponse topics = new RequestLogic.Builder().setTaskId("test_topics").setRequest(list).build().executeSync(TopicsResponse.class);
        // A list request returns newest first; the first id is then fetched in full so the body
        // can be inspected.
        return topic(topics.topics.get(0).id);
    }

    private static TopicDetailResponse topic(String id) {
        return new RequestLogic.Builder().setTaskId("test_topic").setRequest(new TopicDetailRequest(id)).build()
                .executeSync(TopicDetailResponse.class);
    }

    /** A 400×300 photo as the picker hands it over. */
    /** A photo in the device's Pictures, where the picker finds it. */
    private static void photo() throws Exception {
        // A 400×300 photo filled with one colour, saved as JPEG into the public Pictures
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hike.jpg");
        // The Pictures directory may not exist yet, so it is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
