/*
 * Robolectric tests of profile screens, banning, and avatar, nickname and bio editing, run against
 * the test server with the helpers of MyTabTest. Each test logs in, seeds data through synchronous
 * requests, starts the screen through host, then checks its views, the intents it starts and the
 * server's records read back by user id. The local helpers build a profile intent from a User or a
 * name and find a shown view by its text for toolbar actions. They also pick a popup menu entry
 * and drive the camera or album result through cropping to a checked upload.
 */
package com.calmevel.kouqiang.ui.fragment.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.request.*;
import com.calmevel.kouqiang.network.response.*;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.ui.function.im.PrivateLetterActivity;
import com.calmevel.kouqiang.ui.function.login.AccountTest;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;

import static com.calmevel.kouqiang.ui.fragment.me.MyTabTest.*;
import static org.junit.Assert.*;


/** Issue 14: profiles (own, by user, by @name), banning, and editing one's avatar, nickname and bio. */
public class ProfileTest extends AppTest {
    /**
     * Server ids of the seeded alice and bob accounts, compared with ids in extras and used to
     * read those users back.
     */
    static final String ALICE = "8d2e4f6a0c1b3d5e7f9a1c3e5b7d9f02";
    static final String BOB = "c4a6e8f0b2d4f6a8c0e2a4c6e8b0d2f4";

    /**
     * Takes the first search hit, so the searched user must come first; an empty result throws.
     */
    private static User found(String name) {
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value", name);
        return call(request, SearchUserResponse.class).users.get(0);
    }

    private static SessionResponse onServer(String id) {
        return call(new UserInfoRequest(id), SessionResponse.class);
    }

    /**
     * Null extra and value start the screen with no extras, which the tests use for the logged-in
     * user's own profile.
     */
    private Activity profile(String extra, Object value) {
        Intent intent = new Intent(app(), MyProfileActivity.class);
        if (value instanceof User) intent.putExtra(extra, (User) value);
        else if (value != null) intent.putExtra(extra, (String) value);
        return host.start(intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the visible view showing the text (a toolbar action). */
    static void clickText(Activity activity, String text) {
        // Searches the whole decor view so toolbar actions shown as text are found; fails with the
        // text as message when none is shown.
        View v = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        Host.idle();
    }

    private static View withText(View v, String text) {
        // Depth-first, first match wins; isShown needs the view and every ancestor visible, so
        // hidden copies of the text are passed over.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks an entry of the popup menu that is showing. */
    private static void choose(String title) {
        // The content view of the latest popup must be a ListView; each item view is built fresh
        // from the adapter and clicked with its position and id, as a tap would.
        PopupWindow popup = Shadows.shadowOf(app()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (Host.texts(item).contains(title)) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        fail("no menu entry " + title);
    }

    @Test
    public void ownProfileShowsTheHeaderAndTopicsAndOpensEditing() {
        login("13800000001", "alice123");
        // With no extras the title and header are the logged-in user's, with level 1 and an edit
        // marker, and the header button opens the info editor.
        Activity profile = profile(null, null);
        assertEquals("alice", text(profile, R.id.toolbar_title));
        RecyclerView list = profile.findViewById(R.id.my_profile_rv);
        View header = waitRow(list, "喜欢分享");
        assertTrue(Host.texts(header).contains(s(R.string.level, 1)));
        assertTrue(visible(header.findViewById(R.id.user_edit)));
        waitRow(list, "我的第一次分享");
        header.findViewById(R.id.profile_btn).performClick();
        started(MyProfileInfoActivity.class);
    }

    @Test
    public void anotherUsersProfilePagesTheirTopicsAndOpensAPrivateLetter() {
        login("13800000001", "alice123");
        // Ten new topics plus her seeded one give eleven; bob's first page is eleven rows (header
        // plus ten), and after paging there are twelve.
        for (int i = 1; i <= 10; i++) {
            PublishTopicRequest topic = new PublishTopicRequest("1");
            topic.addParams("title", "topic " + i);
            call(topic, TopicDetailResponse.class);
        }
        login("13800000002", "bob12345");
        Activity profile = profile("intent_user", found("alice"));
        assertEquals("alice", text(profile, R.id.toolbar_title));
        RecyclerView list = profile.findViewById(R.id.my_profile_rv);
        waitRows(list, 11);
        scrollToEnd(list);
        waitRows(list, 12);
        assertTrue(Host.texts(row(list, "我的第一次分享")).contains("alice"));

        View header = waitRow(list, "喜欢分享");
        // On another user's profile the header shows a message marker, and the same button opens a
        // private letter to that user.
        assertTrue(visible(header.findViewById(R.id.user_message)));
        header.findViewById(R.id.profile_btn).performClick();
        assertEquals(ALICE, ((User) started(PrivateLetterActivity.class).getSerializableExtra("intent_user")).id);
    }

    @Test
    public void aMentionedNameOpensThatProfileAndAnUnknownOneIsNotFound() {
        // A name extra loads by username: a known user without topics or bio gets placeholder
        // rows, and an unknown name toasts and leaves the list empty.
        Activity profile = profile("intent_userName", "carol");
        assertEquals("carol", text(profile, R.id.toolbar_title));
        RecyclerView list = profile.findViewById(R.id.my_profile_rv);
        waitRow(list, s(R.string.no_topic));
        waitRow(list, s(R.string.no_bio));

        profile = profile("intent_userName", "nobody");
        waitToast(s(R.string.not_found_user));
        assertEquals(0, ((RecyclerView) profile.findViewById(R.id.my_profile_rv)).getAdapter().getItemCount());
    }

    @Test
    public void anAdministratorBansAndUnbansAUser() {
        login("13800000000", "admin123");
        host.start(HomeActivity.class);
        // HomeActivity is started first, and the test waits until the stored roles grant ban_user
        // before opening bob's profile.
        Host.waitFor("roles", () -> PreferencesStore.getInstance().getUserRoles().ban_user, 10000);
        Activity profile = profile("intent_user", found("bob"));
        waitRow(profile.findViewById(R.id.my_profile_rv), "经验分享版主");
        View more = profile.findViewById(R.id.right_layout);
        Host.waitFor("menu icon", () -> visible(more), 10000);

        // A ban-then-unban round for a one-day and a permanent ban; toasts are reset so each
        // success toast is a fresh one.
        for (int option : new int[]{R.id.banned_one_day, R.id.banned_forever}) {
            ShadowToast.reset();
            more.performClick();
            choose(s(R.string.r2_menu_ban_user));
            ShadowDialog.getLatestDialog().findViewById(option).performClick();
            answerDialog(s(R.string.ban_user_ask, "bob"), DialogInterface.BUTTON_POSITIVE);
            waitToast(s(R.string.success));
            // ban_end_ts is in seconds; a one-day ban must end within 300 s of now plus 86400.
            long end = onServer(BOB).ban_end_ts, day = System.currentTimeMillis() / 1000 + 86400;
            assertTrue(end + "", option == R.id.banned_one_day ? Math.abs(end - day) < 300 : end > 4102444800L); // forever: after 2100
            ShadowToast.reset();
            more.performClick();
            choose(s(R.string.r2_menu_unban_user));
            answerDialog(s(R.string.unban_user_ask, "bob"), DialogInterface.BUTTON_POSITIVE);
            waitToast(s(R.string.success));
            // Unbanning sets ban_end_ts back to 0 on the server.
            assertEquals(0, onServer(BOB).ban_end_ts);
        }
    }

    /** Answers the camera's or the album's request, has UCrop crop the picture and waits for the uploaded avatar. */
    private void pickAndCrop(Activity avatar, Intent request, Intent result, int color) throws Exception {
        // The current avatar URL is kept so that the wait below can see it change.
        String before = PreferencesStore.getInstance().getUserInfo().avatar.url;
        // Delivers the picker's result straight to the activity; for the camera the result is null
        // and the picture is at the EXTRA_OUTPUT uri.
        Shadows.shadowOf(avatar).receiveResult(request, Activity.RESULT_OK, result);
        cropInUCrop();
        Host.waitFor("new avatar", () -> !before.equals(PreferencesStore.getInstance().getUserInfo().avatar.url), 10000);
        // The stored URL must equal the server's, the shown bitmap must have the picked colour,
        // and the uploaded image must be cropped in that colour.
        String url = onServer(ALICE).avatar.url;
        assertEquals(url, PreferencesStore.getInstance().getUserInfo().avatar.url);
        assertColor(color, ((BitmapDrawable) ((ImageView) avatar.findViewById(R.id.my_avatar)).getDrawable()).getBitmap());
        AccountTest.assertCropped(color, url);
    }

    private static void assertColor(int color, Bitmap bitmap) {
        // Only the centre pixel is sampled; red and blue must each lie within 40 of the colour's
        // values, and green is not compared.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40);
    }

    @Test
    public void anAvatarFromTheCameraOrTheAlbumIsCroppedAndUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage mounted
        login("13800000001", "alice123");
        Activity info = host.start(MyProfileInfoActivity.class);
        waitRow(info.findViewById(R.id.profile_list), s(R.string.make_avatar)).performClick();
        Activity avatar = host.start(started(MyProfileAvatarActivity.class));

        clickText(avatar, s(R.string.r2_menu_change_avatar));
        ShadowDialog.getLatestDialog().findViewById(R.id.take_camera).performClick();
        Intent capture = started("camera", i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
        // The picture is written to the camera request's output uri before the result is
        // delivered.
        AccountTest.writePicture(avatar.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.RED);
        pickAndCrop(avatar, capture, null, Color.RED);

        clickText(avatar, s(R.string.r2_menu_change_avatar));
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        Intent pick = started("album", i -> Intent.ACTION_PICK.equals(i.getAction()));
        // The album result points at a file in the cache directory through a file uri.
        File photo = new File(avatar.getCacheDir(), "album.jpg");
        AccountTest.writePicture(new FileOutputStream(photo), Color.BLUE);
        pickAndCrop(avatar, pick, new Intent().setData(Uri.fromFile(photo)), Color.BLUE);
    }

    @Test
    public void nicknameAndBioEditsReachTheServerAndRefreshTheScreens() {
        login("13800000001", "alice123");
        // The own profile is opened first so that its title can be checked after the rename.
        Activity profile = profile(null, null);
        // Another user's profile, and one without a header (no such user), are left as they are.
        Activity bobs = profile("intent_user", found("bob"));
        waitRow(bobs.findViewById(R.id.my_profile_rv), "经验分享版主");
        profile("intent_userName", "nobody");
        Activity info = host.start(MyProfileInfoActivity.class);
        RecyclerView list = info.findViewById(R.id.profile_list);

        waitRow(list, "alice").performClick();
        Activity name = host.start(started(MyProfileNameActivity.class));
        EditText input = name.findViewById(R.id.input_text);
        assertEquals("alice", input.getText().toString());
        input.setText("alice2");
        clickText(name, s(R.string.r2_menu_commit));
        // Commit finishes the name screen once saved; the info list, the own profile title and the
        // server show the new name, while bob's profile keeps its title and rows.
        Host.waitFor("nickname saved", name::isFinishing, 10000);
        waitRow(list, "alice2");
        assertEquals("alice2", text(profile, R.id.toolbar_title));
        assertEquals("alice2", onServer(ALICE).username);
        assertEquals("bob", text(bobs, R.id.toolbar_title));
        assertNotNull(row(bobs.findViewById(R.id.my_profile_rv), "经验分享版主"));

        waitRow(list, "喜欢分享").performClick();
        Activity bio = host.start(started(MyProfileBioActivity.class));
        input = bio.findViewById(R.id.input_text);
        input.setText("新的简介");
        // The counter shows characters left: 50 minus the four typed gives 46.
        assertEquals("46", text(bio, R.id.input_text_limit));
        clickText(bio, s(R.string.r2_menu_commit));
        Host.waitFor("bio saved", bio::isFinishing, 10000);
        waitRow(list, "新的简介");
        assertEquals("新的简介", onServer(ALICE).bio);
    }

    @Test
    public void aTooShortOrTakenNicknameAndATooLongBioAreRefused() {
        login("13800000001", "alice123");
        Activity name = host.start(new Intent(app(), MyProfileNameActivity.class).putExtra("intent_userName", "alice"));
        EditText input = name.findViewById(R.id.input_text);
        // A one-character name is refused locally with the length hint; a taken name goes to the
        // server and shows its username_already_used message.
        input.setText("a");
        clickText(name, s(R.string.r2_menu_commit));
        assertEquals(s(R.string.input_nickname_limit), text(name, R.id.input_name_info));
        input.setText("bob");
        clickText(name, s(R.string.r2_menu_commit));
        Host.waitFor("taken name refused", () -> ErrorInfo.getErrorByCode("username_already_used").equals(text(name, R.id.input_name_info)), 10000);
        assertFalse(name.isFinishing());

        Activity bio = host.start(new Intent(app(), MyProfileBioActivity.class).putExtra("intent_bio", "喜欢分享"));
        input = bio.findViewById(R.id.input_text);
        // Fifty-one characters: 50 - 51 gives -1 on the counter, and commit is refused with the
        // length message.
        input.setText(new String(new char[51]).replace('\0', '长'));
        assertEquals("-1", text(bio, R.id.input_text_limit));
        clickText(bio, s(R.string.r2_menu_commit));
        assertEquals(s(R.string.bio_length_limit), text(bio, R.id.input_bio_info));
        // Lets the app run, then checks that the screen is still open and that the server kept the
        // old name and bio.
        Host.settle(300);
        assertFalse(bio.isFinishing());
        assertEquals("alice 喜欢分享", onServer(ALICE).username + " " + onServer(ALICE).bio);

        // With the server out of reach the check fails: its loading dialog goes and the error shows.
        server.stop();
        Activity again = host.start(new Intent(app(), MyProfileNameActivity.class).putExtra("intent_userName", "alice"));
        again.<EditText>findViewById(R.id.input_text).setText("alice3");
        ShadowToast.reset();
        clickText(again, s(R.string.r2_menu_commit));
        // Captured right after the click, before the failing request can dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        Host.waitFor("loading dialog gone", () -> !loading.isShowing(), 10000);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }
}
