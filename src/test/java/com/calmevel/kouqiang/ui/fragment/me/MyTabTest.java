/*
 * Robolectric tests that drive the Me tab of the home screen and the screens it opens against the
 * test server, checking rows, toasts, dialogs, started intents, clipboard text and server state.
 * The static helpers find a RecyclerView row by laying out each adapter position in turn. They
 * also poll conditions through Host.waitFor with a ten-second limit, drain the application's queue
 * of started activities until one matches, and answer the newest AlertDialog. Server calls run
 * synchronously through RequestLogic and assert a zero response code, so seeding fails at once.
 * ProfileTest reuses these helpers by static import.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.MyPushReceiver;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.*;
import com.calmevel.kouqiang.network.response.*;
import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.persistence.*;
import com.calmevel.kouqiang.ui.function.login.*;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.wbapi.WBShareCallbackActivity;
import com.calmevel.kouqiang.wxapi.WXEntryActivity;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.Predicate;

import static org.junit.Assert.*;

/** Issue 14: the Me tab and the screens it opens (settings, about, favourites, invitations, sharing). */
public class MyTabTest extends AppTest {
    /**
     * Name of the space the test server reports; tests expect it in the space row, in the Space
     * passed to ShareActivity and in the share text.
     */
    static final String SPACE = "示例社区";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves a string resource with format arguments, so assertions compare against the exact
     * text the app formats.
     */
    static String s(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Lays out each position, last first; the row showing the text, or null. */
    static View row(RecyclerView list, String text) {
        // Each position is scrolled to and forced through measure and layout at the list's current
        // size, because a view holder exists only for bound positions. Without this pass,
        // findViewHolderForAdapterPosition would give null for rows off screen. The call moves the
        // list, and it returns the match at the highest position.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Host.texts yields a List of strings, so contains needs a whole text equal to the one
            // asked for, not a substring.
            if (h != null && Host.texts(h.itemView).contains(text)) return h.itemView;
        }
        return null;
    }

    static View waitRow(RecyclerView list, String text) {
        // The row is looked up again after the wait because the view found inside the condition is
        // not kept.
        Host.waitFor("a row showing " + text, () -> row(list, text) != null, 10000);
        return row(list, text);
    }

    /** Waits, without scrolling, for n rows whose last is no footer. */
    static void waitRows(RecyclerView list, int n) {
        Host.waitFor(n + " rows", () -> {
            RecyclerView.Adapter<?> a = list.getAdapter();
            // Both the count must equal n and the last two items must share a view type, so a
            // trailing footer of another type keeps it waiting; n below 2 would ask for a negative
            // position.
            return a.getItemCount() == n && a.getItemViewType(n - 1) == a.getItemViewType(n - 2);
        }, 10000);
    }

    static void scrollToEnd(RecyclerView list) {
        // In the paging tests, reaching the last position is what brings in the next page, which
        // they then wait for with waitRows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.settle(100);
    }

    /** The next activity the app asked for that matches, skipping others. */
    static Intent started(String what, Predicate<Intent> match) {
        // A one-element array lets the lambda hand the matching intent back out.
        Intent[] found = new Intent[1];
        Host.waitFor(what, () -> {
            // Each getNextStartedActivity call removes an intent from the queue, so non-matching
            // intents are consumed for good and a later started call never sees them.
            while ((found[0] = Shadows.shadowOf(app()).getNextStartedActivity()) != null) {
                if (match.test(found[0])) return true;
            }
            return false;
        }, 10000);
        return found[0];
    }

    static Intent started(Class<?> cls) {
        // Matches the full class name of an explicit component; intents without a component never
        // match.
        return started(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    static void waitToast(String text) {
        // Only the latest toast is compared, so a test expecting the same text twice resets
        // ShadowToast first.
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Presses a button of the newest dialog, once it shows the text. */
    static void answerDialog(String text, int button) {
        // Waits until the newest dialog is showing and its decor view holds the text, then casts
        // it to the support AlertDialog to click the given DialogInterface button; any other
        // dialog type fails the cast.
        Host.waitFor("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    static <T extends BaseResponse> T call(BaseRequest request, Class<T> type) {
        // A non-zero respCode fails the test at the seeding step rather than later in the UI.
        T result = new RequestLogic.Builder().setTaskId("test").setRequest(request).build().executeSync(type);
        assertEquals(0, result.respCode);
        return result;
    }

    static String clipboard() {
        // Reads the primary clip as text; an empty clipboard makes getText null and toString
        // throws.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private RecyclerView meTab() {
        // The tab button with id my is clicked and the queue idled so that the fragment's list
        // exists before it is looked up.
        HomeActivity home = host.start(HomeActivity.class);
        home.findViewById(R.id.my).performClick();
        Host.idle();
        return home.findViewById(R.id.fragment_my_rv);
    }

    @Test
    public void meTabShowsTheSpaceTheUserAndTheCells() {
        // Logged in, with invitations enabled and one saved draft, the tab shows the space row
        // with its description and admin, the user row and a separate invitation row. Drafts has a
        // more-marker, starred has none, and no dialog appears.
        login("13800000001", "alice123");
        server.setSetting("enable_invitation_code", true);
        TopicDatabase.addDraft(new TopicDraft());
        RecyclerView list = meTab();

        View space = waitRow(list, SPACE);
        List<String> pages = Host.texts(space);
        assertTrue(pages.toString(), pages.contains("一个用于开发和测试的社区。") && pages.contains("admin"));
        waitRow(list, "alice");
        View invitation = waitRow(list, s(R.string.invitation));
        assertTrue(invitation != space);
        assertTrue(visible(row(list, s(R.string.drafts)).findViewById(R.id.cell_has_more)));
        assertFalse(visible(row(list, s(R.string.starred)).findViewById(R.id.cell_has_more)));
        assertNull(ShadowDialog.getLatestDialog());

        // The two arrays are parallel: the row at each index must start the activity at the same
        // index, with no extras.
        Class<?>[] opens = {FavTopicActivity.class, DraftsActivity.class, SettingActivity.class, MyInvitationActivity.class, MyProfileActivity.class};
        String[] rows = {s(R.string.starred), s(R.string.drafts), s(R.string.setting), s(R.string.invitation), "alice"};
        for (int i = 0; i < rows.length; i++) {
            row(list, rows[i]).performClick();
            assertNull(started(opens[i]).getExtras());
        }
        // The space row's invite button passes the Space as a serializable extra, whose name is
        // checked.
        space.findViewById(R.id.invite_btn).performClick();
        assertEquals(SPACE, ((Space) started(ShareActivity.class).getSerializableExtra("intent_share_space")).name);
    }

    @Test
    public void meTabWithoutSessionAsksToLogIn() {
        RecyclerView list = meTab();
        // Without a session the header asks to log in, settings stays, and the starred and
        // invitation rows are absent.
        View header = waitRow(list, s(R.string.please_login));
        waitRow(list, s(R.string.setting));
        assertNull(row(list, s(R.string.starred)));
        assertNull(row(list, s(R.string.invitation)));
        header.performClick();
        started(LoginMobileActivity.class);
        // A drafts update, as the publish screen posts it, finds no drafts row to replace.
        EventBus.getDefault().post(new DraftUpdateEvent());
        Host.idle();
        assertNotNull(row(list, s(R.string.setting)));
    }

    @Test
    public void meTabPromptsToBindAPhoneWhenNoneIsBound() {
        login("13800000001", "alice123");
        // Binds a WeChat uid and then unbinds the phone on the server.
        BindWeChatRequest bind = new BindWeChatRequest();
        bind.addParams("uid", "wx-alice");
        call(bind, GeneralResponse.class);
        call(new UnBindMobileRequest(), GeneralResponse.class);
        // The server's updated user info is saved locally so the tab reads a session with no phone
        // bound.
        PreferencesStore.getInstance().saveUserInfo(call(new GetUserInfoRequest(), SessionResponse.class));

        meTab();
        // Accepting the bind prompt starts BindMobileActivity with the stored session under
        // intent_session.
        answerDialog(s(R.string.unbind_phone), DialogInterface.BUTTON_POSITIVE);
        assertEquals("alice", ((SessionResponse) started(BindMobileActivity.class).getSerializableExtra("intent_session")).username);
    }

    @Test
    public void settingsShowTheBindingRowsOpenThePhoneScreenAndExit() {
        login("13800000001", "alice123");
        Activity settings = host.start(SettingActivity.class);
        RecyclerView list = settings.findViewById(R.id.setting_list);
        // For this account the phone row offers bind while the WeChat and Weibo rows offer unbind.
        View phone = waitRow(list, s(R.string.phone));
        assertTrue(Host.texts(phone).contains(s(R.string.bind)));
        assertTrue(Host.texts(row(list, s(R.string.wechat))).contains(s(R.string.unbind)));
        assertTrue(Host.texts(row(list, s(R.string.weibo))).contains(s(R.string.unbind)));
        phone.performClick();
        started(MobileSettingActivity.class);

        // Exit asks a question that includes the app name; accepting starts HomeActivity, finishes
        // settings and clears the stored session.
        row(list, s(R.string.exit)).performClick();
        answerDialog(s(R.string.exit_ask, s(R.string.app_name)), DialogInterface.BUTTON_POSITIVE);
        started(HomeActivity.class);
        assertTrue(settings.isFinishing());
        assertNull(PreferencesStore.getInstance().getSession());
    }

    @Test
    public void doNotDisturbSilencesPushNotifications() {
        login("13800000001", "alice123");
        Activity settings = host.start(SettingActivity.class);
        Switch sw = waitRow(settings.findViewById(R.id.setting_list), s(R.string.disturb)).findViewById(R.id.sw);
        // The switch starts unchecked; one click turns do-not-disturb on.
        assertTrue(visible(sw) && !sw.isChecked());
        sw.performClick();
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // The payload sits under the com.avos.avoscloud.Data extra as JSON with an alert and a
        // notification type; the receiver is called directly instead of through a broadcast.
        Intent push = new Intent(MyPushReceiver.ACTION_PUSH).putExtra("com.avos.avoscloud.Data", "{\"alert\":\"hi\",\"extras\":{\"type\":\"notification\"}}");
        new MyPushReceiver().onReceive(settings, push);
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());

        // A fresh settings screen reads the saved setting back as checked; turning it off lets the
        // same push post exactly one notification.
        Activity again = host.start(SettingActivity.class);
        sw = waitRow(again.findViewById(R.id.setting_list), s(R.string.disturb)).findViewById(R.id.sw);
        assertTrue(sw.isChecked());
        sw.performClick();
        new MyPushReceiver().onReceive(again, push);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aboutShowsTheVersionThePrivacyPageAndFeedbackMail() throws Exception {
        Activity about = host.start(AboutOurActivity.class);
        // The expected version line is formatted from the package's own versionName.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(s(R.string.app_version, version), ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());

        about.findViewById(R.id.about_info).performClick();
        String url = started(WebViewActivity.class).getStringExtra("intent_web_url");
        // Opens a real HTTP connection to the privacy page URL and expects status 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        about.findViewById(R.id.send_feed_back).performClick();
        // Feedback goes through a chooser; the intent wrapped under EXTRA_INTENT is the mail,
        // typed message/rfc822 with one recipient.
        Intent mail = started("feedback chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void clearCacheEmptiesTheCacheAndShowsItsSize() throws Exception {
        // A 4096-byte file under the cache's Photo folder, which the row reports as 4.0KB (4096 /
        // 1024 = 4.0).
        File cached = new File(new File(SDCardUtil.getCache(), "Photo"), "old.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        Activity settings = host.start(SettingActivity.class);
        RecyclerView list = settings.findViewById(R.id.setting_list);
        View cache = waitRow(list, s(R.string.clean_cache));
        assertTrue(Host.texts(cache).contains("4.0KB"));
        // Clearing toasts success, deletes the file and refreshes the row to 0B.
        cache.performClick();
        waitToast(s(R.string.clean_success));
        assertFalse(cached.exists());
        assertTrue(Host.texts(row(list, s(R.string.clean_cache))).contains("0B"));
    }

    @Test
    public void favouritesPageAndALongPressRemovesOne() throws Exception {
        login("13800000001", "alice123");
        // Three existing topic ids plus eight new ones make eleven starred topics, one more than
        // the ten rows of the first page.
        List<String> ids = new ArrayList<>(Arrays.asList("1", "2", "3"));
        for (int i = 4; i <= 11; i++) {
            PublishTopicRequest topic = new PublishTopicRequest("1");
            topic.addParams("title", "topic " + i);
            ids.add(call(topic, TopicDetailResponse.class).id);
        }
        for (String id : ids) {
            StarredTopicRequest star = new StarredTopicRequest();
            star.addParams("topic_id", id);
            call(star, GeneralResponse.class);
        }
        Activity favs = host.start(FavTopicActivity.class);
        RecyclerView list = favs.findViewById(R.id.rv_new);
        // Ten rows with no footer first; scrolling to the end brings the eleventh.
        waitRows(list, 10);
        scrollToEnd(list);
        waitRows(list, 11);
        // A long press on the row with that title asks to remove it; after the toast the row is
        // gone.
        row(list, "欢迎来到示例社区").performLongClick();
        answerDialog(s(R.string.delete_fav_topic), DialogInterface.BUTTON_POSITIVE);
        waitToast(s(R.string.unstar_success));
        assertNull(row(list, "欢迎来到示例社区"));
        FavTopicRequest request = new FavTopicRequest();
        // per_page 20 fetches every remaining favourite in one page, so the server-side count is
        // complete.
        request.addParams("per_page", "20");
        assertEquals(10, call(request, TopicsResponse.class).topics.size());

        // Unstarring the first row, then the next one, which moved up without being rebound.
        list.scrollToPosition(0);
        Host.idle();
        // Both item views are taken before any removal, and the second must show topic 10 at this
        // point.
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(Host.texts(second).contains("topic 10"));
        first.performLongClick();
        answerDialog(s(R.string.delete_fav_topic), DialogInterface.BUTTON_POSITIVE);
        second.performLongClick();
        answerDialog(s(R.string.delete_fav_topic), DialogInterface.BUTTON_POSITIVE);
        // The removed topic is the one the captured view showed, not what now sits at its old
        // position.
        assertNull(row(list, "topic 10"));
        assertNotNull(row(list, "topic 9"));
        // Eleven minus three removals leaves eight on the server; it is polled because the
        // removals finish asynchronously.
        Host.waitFor("unstarred", () -> call(request, TopicsResponse.class).topics.size() == 8, 10000);

        // A pull empties the list until the first page is back; a scroll meanwhile finds no stale rows.
        list.scrollToPosition(0);
        Host.idle();
        pull(favs.findViewById(R.id.sr_new));
        list.scrollBy(0, 3000);
        // After the refresh, exactly eight rows with no footer remain.
        waitRows(list, 8);
    }

    @Test
    public void favouritesEmptyCueLeavesWhenARefreshBringsATopic() throws Exception {
        login("13800000001", "alice123");
        Activity favs = host.start(FavTopicActivity.class);
        View cue = favs.findViewById(R.id.fav_null_layout);
        // With no favourites the empty cue shows; a star added on the server appears only after a
        // pull, which hides the cue.
        Host.waitFor("empty cue", () -> visible(cue), 10000);
        StarredTopicRequest star = new StarredTopicRequest();
        star.addParams("topic_id", "1");
        call(star, GeneralResponse.class);
        pull(favs.findViewById(R.id.sr_new));
        waitRow(favs.findViewById(R.id.rv_new), "欢迎来到示例社区");
        assertFalse(visible(cue));
    }

    @Test
    public void draftsLongPressRemovesTheDraftPressedAfterAnEarlierOne() {
        login("13800000001", "alice123");
        for (String title : new String[]{"草稿三", "草稿二", "草稿一"}) {
            TopicDraft draft = new TopicDraft();
            draft.title = title;
            TopicDatabase.addDraft(draft);
        }
        Activity drafts = host.start(DraftsActivity.class);
        RecyclerView list = drafts.findViewById(R.id.draft_list);
        // Both item views are taken before either delete, so the second long press must remove the
        // draft its view shows even after the first removal changed the list.
        View first = waitRow(list, "草稿一"), last = row(list, "草稿三");
        first.performLongClick();
        answerDialog(s(R.string.delete_draft), DialogInterface.BUTTON_POSITIVE);
        last.performLongClick();
        answerDialog(s(R.string.delete_draft), DialogInterface.BUTTON_POSITIVE);
        // Exactly one draft is left, in the adapter and in the database.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(row(list, "草稿二"));
        assertEquals("草稿二", TopicDatabase.getAllDraft().get(0).title);
    }

    @Test
    public void invitationCodesPageAndAFreeCodeCopiesItsLink() {
        server.setSetting("enable_invitation_code", true);
        // Twelve codes are allowed per user and ten are created here; the first page holds at
        // least ten rows, and scrolling to the end leaves eleven with no footer.
        server.setSetting("invitation_codes_per_user", 12);
        login("13800000001", "alice123");
        for (int i = 0; i < 10; i++) call(new PostMyInvitationRequest(), GeneralResponse.class);
        Activity invitations = host.start(MyInvitationActivity.class);
        RecyclerView list = invitations.findViewById(R.id.invitation_list);
        Host.waitFor("first page", () -> list.getAdapter().getItemCount() >= 10, 10000);
        scrollToEnd(list);
        waitRows(list, 11);

        View button = row(list, s(R.string.share)).findViewById(R.id.invitation_item_sure);
        // The code comes from a tag on the share button; it must appear in the toast and as the
        // invitation query parameter after the share host and /active path.
        String code = (String) button.getTag(R.id.icc_tag_invitation_code);
        button.performClick();
        waitToast(s(R.string.code_share, code));
        assertEquals(NetworkConstants.getInstance().getShareHost() + "/active?invitation=" + code, clipboard());
    }

    @Test
    public void shareOffersEveryWayAndTheQrCodeScreenSavesTheCode() throws Exception {
        login("13800000001", "alice123");
        Space space = call(new SpaceInfoRequest(), SpaceResponse.class).clone();
        Activity share = host.start(new Intent(app(), ShareActivity.class).putExtra("intent_share_space", space));
        RecyclerView list = share.findViewById(R.id.list);
        // The bare share host is the expected link for copying, the share text and the QR code.
        String link = NetworkConstants.getInstance().getShareHost();

        waitRow(list, s(R.string.space_share_wx)).performClick();
        waitToast(s(R.string.open_wx));
        // The WeChat share ends in WXEntryActivity with a transaction id that starts with webPage.
        assertTrue(started(WXEntryActivity.class).getStringExtra("_wxapi_baseresp_transaction").startsWith("webPage"));
        row(list, s(R.string.space_share_wb)).performClick();
        waitToast(s(R.string.open_wb));
        started(WBShareCallbackActivity.class);
        row(list, s(R.string.space_share_link)).performClick();
        assertEquals(link, clipboard());
        row(list, s(R.string.space_share_more)).performClick();
        Intent text = started("share chooser", i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s(R.string.space_share_text, SPACE, link), text.getStringExtra(Intent.EXTRA_TEXT));

        row(list, s(R.string.space_share_qcode)).performClick();
        // The QR screen's intent is taken from the queue and started through host so that its
        // views can be inspected.
        Activity qr = host.start(started(QRCodeActivity.class));
        TextView save = qr.findViewById(R.id.toolbar_right_text);
        assertTrue(visible(save) && save.getText().toString().equals(s(R.string.save)));
        // The displayed bitmap must decode back to the link.
        assertEquals(link, decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap()));
        // Saving must add exactly one file, and every file in the directory must decode to the
        // link.
        File[] before = SDCardUtil.getSaveImageDir().listFiles();
        save.performClick();
        File[] after = SDCardUtil.getSaveImageDir().listFiles();
        assertEquals(before.length + 1, after.length);
        for (File f : after) {
            try (FileInputStream in = new FileInputStream(f)) {
                assertEquals(link, decode(BitmapFactory.decodeStream(in)));
            }
        }
    }

    static String decode(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels with a stride equal to the width into ZXing's luminance source;
        // HybridBinarizer thresholds them, and QRCodeReader returns the text or throws when no
        // code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
