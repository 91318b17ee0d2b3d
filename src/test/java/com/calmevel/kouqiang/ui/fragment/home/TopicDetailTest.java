/*
 * Robolectric tests of TopicDetailActivity and the screens it opens: the body, paged replies,
 * reactions, the role-dependent menu, reply popups, sharing, mentions and body images. Setup and
 * checks go straight to the server through call, which runs a request synchronously under whoever
 * login or enter last signed in. enter also stores that user's roles in PreferencesStore, which
 * the tests need before the screen builds its menus. The UI helpers find rows by walking every
 * adapter position, pick popup-menu and dialog entries by their exact text, and read toasts, the
 * clipboard and started intents. Each test then confirms the outcome with the same server
 * requests.
 */
package com.calmevel.kouqiang.ui.fragment.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.BannedUserRequest;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.GetUserRolesRequest;
import com.calmevel.kouqiang.network.request.PublishReplyRequest;
import com.calmevel.kouqiang.network.request.PublishTopicRequest;
import com.calmevel.kouqiang.network.request.RepliesRequest;
import com.calmevel.kouqiang.network.request.ReviewReplyRequest;
import com.calmevel.kouqiang.network.request.TopicDetailRequest;
import com.calmevel.kouqiang.network.response.BaseResponse;
import com.calmevel.kouqiang.network.response.GeneralResponse;
import com.calmevel.kouqiang.network.response.PublishReplyResponse;
import com.calmevel.kouqiang.network.response.RepliesResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.network.response.model.Replies;
import com.calmevel.kouqiang.ui.fragment.board.TopicMoveActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.kouqiang.ui.function.topicoperation.OtherReportActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.SecurityMD5;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The topic screen: body, replies, reactions, the role-driven menu, sharing, mentions and body images. */
public class TopicDetailTest extends AppTest {
    /**
     * Carol's user id as the server holds it; it is used as the ban target and is expected inside
     * a sent mention as @[id:carol].
     */
    static final String CAROL = "e1f3a5c7e9b1d3f5a7c9e1b3d5f7a9c1";

    static <T extends BaseResponse> T call(BaseRequest request, Class<T> cls) {
        // No auth header is added here, so the request goes out under the session the app
        // currently holds; the reply posted by carol in the popup test depends on this.
        return new RequestLogic.Builder().setTaskId("test").setRequest(request).build().executeSync(cls);
    }

    /** Logs in and loads the roles as the home screen does at its start. */
    private void enter(String phone, String password) {
        login(phone, password);
        // Roles are fetched after the login, so they belong to the user who just signed in; the
        // menu tests switch users only through enter.
        PreferencesStore.getInstance().saveUserRoles(call(new GetUserRolesRequest(), UserRolesResponse.class));
    }

    private PublishReplyResponse reply(String topicId, String body, String parentId) {
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", body);
        // Every caller passes null as parent_id, and those replies then show as rows of their own
        // on the topic screen.
        request.addParams("parent_id", parentId);
        return call(request, PublishReplyResponse.class);
    }

    private static List<Replies> replies(String topicId) {
        RepliesRequest request = new RepliesRequest(topicId);
        // A count of 50 is above the most replies any test posts (eleven), so one call returns
        // them all, oldest first, as get(0) and get(1) are used.
        request.addParams("count", "50");
        return call(request, RepliesResponse.class).replies;
    }

    private static TopicDetailResponse topic(String id) {
        return call(new TopicDetailRequest(id), TopicDetailResponse.class);
    }

    /** Opens a topic as a feed row does, and waits for its replies (or the empty row). */
    private TopicDetailActivity open(String id, String waitText) {
        TopicDetailActivity a = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class)
                .putExtra("intent_toolbar_titile", "").putExtra("intent_topic_id", id));
        // waitText decides what counts as loaded: a reply's text, or 还没有回复 when the topic has no
        // replies.
        Host.waitFor(waitText, () -> shows(a, waitText), 10000);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.topic_detail_rv);
    }

    /** The list row showing this text, scrolled into view. */
    public static View row(RecyclerView rv, String text) {
        // Unlike the feed helper, this walks every adapter position and scrolls each into view, so
        // rows far down are found too. A text that no row shows fails with an AssertionError
        // instead of returning null.
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            rv.scrollToPosition(p);
            Host.idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                for (String t : Host.texts(child)) if (t.contains(text)) return child;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Waits for this toast, then forgets it. */
    private static void toast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Resetting after a match makes the next call wait for a new toast even when it has the
        // same text, as with two 成功 in one test.
        ShadowToast.reset();
    }

    private static void type(Activity a, int id, String text) {
        EditText edit = a.findViewById(id);
        edit.setText(text);
        // The caret is put at the end as typing would leave it, so backspace acts on the end of
        // the text.
        edit.setSelection(text.length());
    }

    /** Presses the delete key in the input; its text after. */
    private static String backspace(Activity a, int id) {
        EditText edit = a.findViewById(id);
        // Both down and up are dispatched, as a real key press sends them.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        return edit.getText().toString();
    }

    /** The items the shown popup menu offers. */
    private static ListView popup() {
        Host.idle();
        // The latest popup window is read as a ListView whose adapter items are the menu titles.
        return (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> items(ListView menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) out.add(menu.getAdapter().getItem(i).toString());
        return out;
    }

    private static void pick(ListView menu, String title) {
        int i = items(menu).indexOf(title);
        assertTrue(title + " in " + items(menu), i >= 0);
        // The click goes through the list's item-click listener at the found position; a missing
        // title fails with the menu's current items in the message.
        menu.performItemClick(null, i, i);
        Host.idle();
    }

    private static Intent next() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void menu(TopicDetailActivity a, String title) {
        // The popup is read afresh on each open, so titles that change with state, such as 取消收藏
        // after 收藏, are found.
        a.findViewById(R.id.right_layout).performClick();
        pick(popup(), title);
    }

    private static void clickDialog(String text) {
        // The whole view tree of the latest dialog is searched for a TextView with exactly this
        // text. Inside an AdapterView the click goes through performItemClick so the list's
        // listener fires; otherwise the view is clicked if clickable, else its parent.
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    list.performItemClick(v, list.getPositionForView(v), 0);
                } else {
                    (v.isClickable() ? v : (View) v.getParent()).performClick();
                }
                Host.idle();
                return;
            }
        }
        throw new AssertionError("dialog has no " + text);
    }

    private static String clipboard() {
        // Only the first item of the primary clip is read, so the call fails if nothing was
        // copied.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void topicShowsBodyRepliesInPagesAndFloatingBar() {
        enter("13800000001", "alice123");
        // Eleven replies on topic 1 make the reply list span two pages.
        for (int i = 1; i <= 11; i++) reply("1", "第" + i + "条", null);
        TopicDetailActivity a = open("1", "第1条");
        assertTrue(shows(a, "欢迎来到示例社区"));
        WebView body = a.findViewById(R.id.topic_detail_body_body);
        // The body is loaded as HTML data with a base URL, and the topic's paragraph sits inside a
        // body element.
        String page = Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<body><p>这里是社区公告。请遵守社区规则，友善交流。</p></body>"));
        // The page finishes loading: the loading cover goes.
        Host.waitFor("cover gone", () -> a.findViewById(R.id.placeholader).getVisibility() == View.GONE, 5000);
        // a picture in the page comes with a certificate that does not check out: 继续 keeps the page, without it
        List<String> answers = new ArrayList<>();
        // The SSL error callback is invoked directly, and the handler records which answer the
        // dialog gives.
        Shadows.shadowOf(body).getWebViewClient().onReceivedSslError(body, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://stub-bucket.oss-cn-hangzhou.aliyuncs.com/topics/images/a.png"));
        clickDialog("继续");
        assertEquals(Arrays.asList("cancel"), answers);

        RecyclerView rv = list(a);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        // 3 + 11 + 1 rows: the eleven replies plus four other rows, reached only once the scroll
        // to the last row has loaded page two.
        Host.waitFor("second page", () -> rv.getAdapter().getItemCount() == 3 + 11 + 1, 10000);
        assertNotNull(row(rv, "第11条"));

        assertFalse(visible(a.findViewById(R.id.float_view)));
        // Collapsing the app bar without animation brings up the floating bar; its more button
        // opens a menu that includes 举报, and its back button finishes the screen.
        a.<AppBarLayout>findViewById(R.id.app_bar_layout).setExpanded(false, false);
        Host.waitFor("floating bar", () -> visible(a.findViewById(R.id.float_view)), 5000);
        a.findViewById(R.id.more_layout).performClick();
        assertTrue(items(popup()).contains("举报"));
        a.findViewById(R.id.back_layout).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingTopicShowsNotFoundPage() {
        login("13800000001", "alice123");
        // No toolbar title extra is given, and the id is one the server does not have.
        TopicDetailActivity a = host.start(new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class).putExtra("intent_topic_id", "404"));
        Host.waitFor("not found page", () -> visible(a.findViewById(R.id.page_null_layout)), 10000);
        assertEquals("页面不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.placeholader).getVisibility());
        // With no topic, share and send have nothing to act on.
        a.findViewById(R.id.share_layout).performClick();
        // No dialog at all shows that share did nothing.
        assertNull(ShadowDialog.getLatestDialog());
        type(a, R.id.publish_reply, "回复");
        a.findViewById(R.id.publish_reply_send).performClick();
        Host.idle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void replyWithTextAndWithImage() throws Exception {
        enter("13800000001", "alice123");
        TopicDetailActivity a = open("1", "还没有回复");
        // The first page is asked for once: one placeholder.
        Host.settle(1000);
        assertEquals(1, java.util.Collections.frequency(texts(a), "还没有回复，快来抢沙发吧"));
        type(a, R.id.publish_reply, "第一条回复");
        a.findViewById(R.id.publish_reply_send).performClick();
        toast("成功");
        assertNotNull(row(list(a), "第一条回复"));
        assertFalse(shows(a, "还没有回复"));
        // The server now holds this text as topic 1's first reply.
        assertEquals("第一条回复", replies("1").get(0).body);

        // A 40×30 PNG is written to the public pictures directory for pickNewestPhoto to choose.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "reply.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.publish_reply_image).performClick();
        pickNewestPhoto();
        assertTrue(visible(a.findViewById(R.id.reply_image)));
        a.findViewById(R.id.publish_reply_send).performClick();
        // The wait is on the server's reply count, up to 15000 ms, before the toast is checked.
        Host.waitFor("image reply", () -> replies("1").size() == 2, 15000);
        Replies sent = replies("1").get(1);
        assertEquals("image", sent.attachment.type);
        // The width comes back as the string 40, the bitmap's width.
        assertEquals("40", sent.attachment.meta.w);
        // The image is in the storage stand-in where the url says.
        assertEquals(200, ((HttpURLConnection) new URL(sent.attachment.url.replace("https:", "http:")).openConnection()).getResponseCode());
        toast("成功");
        // The reply input panel closes after a successful send.
        assertFalse(visible(a.findViewById(R.id.topic_float_layout)));
    }

    @Test
    public void quickReplyAndReplyThread() {
        enter("13800000001", "alice123");
        TopicDetailActivity a = open("2", "写得很好！");
        // Quick reply on bob's reply puts his name in the reply header; the empty send that
        // follows is refused with a toast.
        row(list(a), "写得很好！").findViewById(R.id.quick_reply_layout).performClick();
        assertEquals("bob", a.<TextView>findViewById(R.id.reply_user_name).getText().toString());
        a.findViewById(R.id.publish_reply_send).performClick();
        toast("输入内容不能为空");
        type(a, R.id.publish_reply, "同意");
        a.findViewById(R.id.publish_reply_send).performClick();
        toast("成功");
        assertFalse(visible(a.findViewById(R.id.topic_float_layout)));
        // The new reply shows beneath its parent as name：text.
        assertNotNull(row(list(a), "alice：同意"));

        ((ViewGroup) row(list(a), "alice：谢谢！").findViewById(R.id.inform_comment_reply_container)).getChildAt(1).performClick();
        Activity thread = host.follow();
        assertTrue(thread instanceof ReviewReplyActivity);
        Host.waitFor("thread", () -> shows(thread, "谢谢！") && shows(thread, "同意"), 10000);
        // The delete key takes a whole mention only when it is the last word.
        type(thread, R.id.review_reply_edit, "@bob 再补充 ");
        // Here the mention is the first word, so one press removes only the trailing space.
        assertEquals("@bob 再补充", backspace(thread, R.id.review_reply_edit));
        type(thread, R.id.review_reply_edit, "再补充一点");
        thread.findViewById(R.id.publish_reply_send).performClick();
        toast("成功");
        assertTrue(shows(thread, "再补充一点"));
        // ReplyPublishEvent puts it under its parent on the topic screen.
        assertNotNull(row(list(a), "alice：再补充一点"));
        // The thread under reply 1 holds three replies: 谢谢！, 同意 and the new one.
        assertEquals(3, call(new ReviewReplyRequest("1"), RepliesResponse.class).replies.size());
    }

    @Test
    public void reactingTwiceAddsThenRemoves() {
        enter("13800000001", "alice123");
        TopicDetailActivity a = open("1", "你觉得这个话题怎么样？");
        ((ViewGroup) row(list(a), "你觉得这个话题怎么样？").findViewById(R.id.emoji_select_layout)).getChildAt(0).performClick();
        Host.waitFor("reacted", () -> shows(a, "1 人表态"), 10000);
        assertEquals(1, topic("1").reactions_count.thumbsup);
        assertEquals("thumbsup", topic("1").my_reactions.get(0));

        ((ViewGroup) row(list(a), "1 人表态").findViewById(R.id.emoji_select_layout)).getChildAt(0).performClick();
        // With the reaction removed, the row shows its prompt again.
        Host.waitFor("reaction removed", () -> shows(a, "你觉得这个话题怎么样？"), 10000);
        assertEquals(0, topic("1").reactions_count.thumbsup);
        assertTrue(topic("1").my_reactions.isEmpty());
    }

    @Test
    public void topicMenuFollowsRolesAndItsActionsReachServer() {
        enter("13800000000", "admin123");
        TopicDetailActivity a = open("2", "写得很好！");
        a.findViewById(R.id.right_layout).performClick();
        // The admin is offered every entry, in this order.
        assertEquals(List.of("收藏", "编辑", "移动", "关闭", "删除", "举报"), items(popup()));
        pick(popup(), "收藏");
        toast("收藏成功");
        assertTrue(topic("2").favorited);
        menu(a, "取消收藏");
        toast("已取消收藏");
        assertFalse(topic("2").favorited);

        menu(a, "关闭");
        toast("话题已关闭");
        assertTrue(topic("2").closed);
        menu(a, "删除");
        // Picking 删除 on the closed topic leaves the latest toast unchanged.
        assertEquals("话题已关闭", ShadowToast.getTextOfLatestToast());
        menu(a, "重新开启");
        toast("话题已重新打开");
        assertFalse(topic("2").closed);

        menu(a, "编辑");
        Intent edit = next();
        assertEquals(PublishBoardContentActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives the whole topic response as a serializable extra.
        assertEquals("2", ((TopicDetailResponse) edit.getSerializableExtra("intent_topic_edit")).id);

        menu(a, "举报");
        clickDialog("其他");
        clickDialog("确定");
        Intent report = next();
        assertEquals(OtherReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(4117, report.getIntExtra("intent_report_type", 0));
        assertEquals("2", report.getStringExtra("intent_report_id"));

        menu(a, "删除");
        clickDialog("确定");
        Host.waitFor("deleted", a::isFinishing, 10000);
        // The server answers 404 for the topic after the confirmed delete, and the screen has
        // finished.
        assertEquals(404, topic("2").respCode);
    }

    @Test
    public void menuActionRefusedWithoutRole() {
        enter("13800000003", "carol123");
        TopicDetailActivity c = open("2", "写得很好！");
        c.findViewById(R.id.right_layout).performClick();
        // Carol's roles give her only 收藏 and 举报.
        assertEquals(List.of("收藏", "举报"), items(popup()));
        c.finish();

        // bob moderates board 2 only: once he has moved the topic away, the server refuses to close it.
        enter("13800000002", "bob12345");
        TopicDetailActivity b = open("2", "写得很好！");
        menu(b, "移动");
        Activity move = host.follow();
        assertTrue(move instanceof TopicMoveActivity);
        Host.waitFor("boards", () -> shows(move, "问答求助"), 10000);
        row(move.findViewById(R.id.rv), "问答求助").performClick();
        toast("话题已移动");
        // The topic now belongs to board 3; the menu still offers 关闭 to bob, but the server
        // refuses it.
        assertEquals("3", topic("2").board.id);
        menu(b, "关闭");
        toast("没有权限");
        assertFalse(topic("2").closed);
    }

    @Test
    public void replyPopupCopiesReportsAndDeletes() {
        enter("13800000003", "carol123");
        // Posted through call right after carol's enter, so the reply is hers.
        PublishReplyResponse carols = reply("3", "carol 的回复", null);
        // Delete is offered on one's own reply, but not to the topic's author (bob) on another's.
        TopicDetailActivity c = open("3", "carol 的回复");
        row(list(c), "carol 的回复").performClick();
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("删除"));
        c.finish();
        // Banned, carol may no longer delete her reply, but it still opens its popup.
        enter("13800000000", "admin123");
        BannedUserRequest ban = new BannedUserRequest();
        ban.addParams("user_id", CAROL);
        ban.addParams("end_time", "0");
        // The ban must succeed under the admin before carol signs back in.
        assertEquals(0, call(ban, GeneralResponse.class).respCode);
        enter("13800000003", "carol123");
        TopicDetailActivity banned = open("3", "carol 的回复");
        // The previous dialog is kept so the check can show the click opened a new, showing dialog
        // rather than finding an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list(banned), "carol 的回复").performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup != before && popup.isShowing());
        List<String> offered = Host.texts(popup.getWindow().getDecorView());
        assertTrue(offered.toString(), offered.contains("复制") && !offered.contains("删除"));
        banned.finish();
        enter("13800000002", "bob12345");
        TopicDetailActivity b = open("3", "carol 的回复");
        row(list(b), "carol 的回复").performClick();
        assertFalse(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("删除"));
        b.finish();
        enter("13800000000", "admin123");
        TopicDetailActivity a = open("3", "carol 的回复");
        row(list(a), "carol 的回复").performClick();
        clickDialog("复制");
        assertEquals("carol 的回复", clipboard());

        row(list(a), "carol 的回复").performClick();
        clickDialog("举报");
        clickDialog("确定");
        toast("举报已提交");

        row(list(a), "carol 的回复").performClick();
        clickDialog("回复");
        Intent thread = next();
        // 回复 starts the thread screen with the reply itself as an extra, matched by id against the
        // one posted.
        assertEquals(carols.id, ((Replies) thread.getSerializableExtra("intent_replies_id")).id);

        row(list(a), "carol 的回复").performClick();
        clickDialog("删除");
        clickDialog("确定");
        Host.waitFor("row removed", () -> !shows(a, "carol 的回复"), 10000);
        // After the delete the server has no replies on topic 3.
        assertTrue(replies("3").isEmpty());
    }

    @Test
    public void shareThroughSdksChooserAndCopy() {
        login("13800000001", "alice123");
        TopicDetailActivity a = open("1", "欢迎来到示例社区");
        for (String entry : new String[]{"微信好友", "朋友圈", "微博"}) {
            a.findViewById(R.id.share_layout).performClick();
            clickDialog(entry);
            // The toast names the app being opened: 微博 for its entry, 微信 for both WeChat entries.
            assertEquals(entry.equals("微博") ? "正在打开微博…" : "正在打开微信…", ShadowToast.getTextOfLatestToast());
            // The SDK stand-ins answer as the user cancelling, through the app's callback screens.
            Activity answer = host.follow();
            assertTrue(answer.getClass().getName(), answer.isFinishing());
            assertEquals(entry, "分享已取消", ShadowToast.getTextOfLatestToast());
        }
        a.findViewById(R.id.share_layout).performClick();
        clickDialog("更多");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share link is built from the local server's port, passed in as a system property,
        // plus /share/post/1.
        String url = "http://localhost:" + System.getProperty("stub.port") + "/share/post/1";
        // The chooser wraps a text intent whose text ends with the link.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        a.findViewById(R.id.share_layout).performClick();
        clickDialog("复制链接");
        // Copy puts exactly the link on the clipboard, with no surrounding text.
        assertEquals(url, clipboard());
    }

    @Test
    public void mentionPickedInAtChooseIsSentAsId() {
        enter("13800000001", "alice123");
        TopicDetailActivity a = open("2", "写得很好！");
        // Typing text that ends with @ opens the mention chooser.
        type(a, R.id.publish_reply, "你好 @");
        Activity at = host.follow();
        assertTrue(at instanceof AtChooseActivity);
        Host.waitFor("repliers", () -> shows(at, "bob"), 10000);
        // Searching car narrows the list to carol.
        type(at, R.id.search_edit, "car");
        Host.waitFor("search", () -> shows(at, "carol") && !shows(at, "bob"), 10000);
        row(at.findViewById(R.id.search_list), "carol").performClick();
        assertTrue(at.isFinishing());
        // The pick inserts the name and a trailing space after the @.
        assertEquals("你好 @carol ", a.<EditText>findViewById(R.id.publish_reply).getText().toString());
        a.findViewById(R.id.publish_reply_send).performClick();
        toast("成功");
        List<Replies> all = replies("2");
        // The sent body replaces the visible @carol with @[CAROL:carol], with two spaces before
        // it.
        assertEquals("你好  @[" + CAROL + ":carol] ", all.get(all.size() - 1).body);
        // The delete key takes a whole mention only when it is the last word.
        type(a, R.id.publish_reply, "@carol 你好 ");
        // The mention comes first and another word follows, so one press removes only the trailing
        // space.
        assertEquals("@carol 你好", backspace(a, R.id.publish_reply));
        type(a, R.id.publish_reply, "你好 @carol ");
        // The mention is the last word, so one press removes @carol and its space together,
        // leaving 你好 and a space.
        assertEquals("你好 ", backspace(a, R.id.publish_reply));
    }

    @Test
    public void imageInBodyOpensLargeViewThatSavesIt() throws Exception {
        String src = "http://stub-bucket.oss-cn-hangzhou.aliyuncs.com/topics/images/body.png";
        // The saved file is later compared byte for byte with these bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        HttpURLConnection put = (HttpURLConnection) new URL(src).openConnection(); // into the storage stand-in
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(png);
        assertEquals(200, put.getResponseCode());
        login("13800000001", "alice123");
        // Published on board 1 with a body holding one img tag that points at the uploaded file;
        // call returns the new topic, whose id is then opened.
        PublishTopicRequest publish = new PublishTopicRequest("1");
        publish.addParams("title", "有图");
        publish.addParams("body", "<p><img src=\"" + src + "\"></p>");
        TopicDetailActivity a = open(call(publish, TopicDetailResponse.class).id, "有图");
        WebView body = a.findViewById(R.id.topic_detail_body_body);
        // When the page has finished, the topic screen injects the image-click script.
        Host.waitFor("image script", () -> String.valueOf(Shadows.shadowOf(body).getLastLoadedUrl()).contains("window.handler.clickImg"), 5000);
        // The page's tap on the image calls the injected handler.
        Object handler = Shadows.shadowOf(body).getJavascriptInterface("handler");
        // The handler's type is not named in this test, so clickImg is looked up by name with
        // three String parameters and made accessible.
        Method click = handler.getClass().getMethod("clickImg", String.class, String.class, String.class);
        click.setAccessible(true);
        // The URL carries a resize query, with width 300 and height 200, which gives the large
        // view an aspect ratio of 300 / 200 = 1.5.
        click.invoke(handler, src + "?x-oss-process=image/resize,w_300", "300", "200");
        Activity large = host.follow();
        assertTrue(large instanceof TopicLoadImageActivity);
        SimpleDraweeView picture = large.findViewById(R.id.picture);
        assertEquals(1.5f, picture.getAspectRatio(), 0.001);
        large.findViewById(R.id.save_img).performClick();
        Host.waitFor("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到"), 10000);
        // The saved file is named from the MD5 of src, the URL without the resize query the click
        // passed, plus .jpg, and holds the uploaded bytes unchanged.
        assertArrayEquals(png, Files.readAllBytes(new File(SDCardUtil.getSaveImageDir(), SecurityMD5.ToMD5(src) + ".jpg").toPath()));
        // Tapping the large picture closes the view.
        picture.performClick();
        assertTrue(large.isFinishing());
    }
}
