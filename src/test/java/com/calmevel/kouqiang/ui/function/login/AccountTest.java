/*
 * Drives the app's account screens end to end: phone registration, the nickname and avatar step,
 * binding or changing a phone, and binding or unbinding WeChat and Weibo. Each test runs against
 * the test server `server` and activity host `host` it inherits, and verifies what the app stored
 * in `PreferencesStore` or sent to the server. The chain `toAuthCode` → `toNickname` →
 * `pickAvatar`/`takeAvatar` → `submitToMeTab` walks registration one screen at a time.
 * `writePicture` builds the source image and `assertCropped` checks the uploaded avatar against
 * it. Screen driving comes from `LoginTest`'s static helpers, which wait on `Host` rather than
 * sleeping.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.CameraAlbumHelper;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.InvitationActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.ui.fragment.me.SettingActivity;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.wbapi.WBEntryActivity;
import com.calmevel.kouqiang.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import static com.calmevel.kouqiang.ui.function.login.LoginTest.click;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.next;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.row;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.s;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.type;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitScrollToast;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering by phone, binding or changing a phone, binding and unbinding WeChat and Weibo. */
public class AccountTest extends AppTest {
    /**
     * The number these tests register, bind or move an existing account onto; it differs from the
     * seeded 13800000001 account that `changingTheBoundPhone` moves here.
     */
    static final String PHONE = "13900000009";
    /**
     * ARGB with full alpha and channels red 0x33 (51), green 0x66 (102), blue 0xcc (204), chosen
     * to be far from the black bands so `assertColor` can tell them apart.
     */
    static final int BLUE = 0xff3366cc;

    /**
     * Taps the first item of the activity's toolbar menu, which on the login screen is the
     * register entry.
     */
    static void menu(Activity activity) {
        // SoleToolbar wraps the appcompat Toolbar that holds the menu.
        Menu menu = ((Toolbar) ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0)).getMenu();
        // `performIdentifierAction` with flags 0 runs the item as a tap would; `Host.idle()` then
        // lets the posted work run, so an activity it starts is queued for `next`.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Host.idle();
    }

    /** A 60×40 picture: a 40×40 square of the colour between black bands, which a square crop leaves out. */
    public static void writePicture(OutputStream out, int color) throws IOException {
        // 60 wide by 40 high; the crop must keep the full height and drop 20 columns.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        // With stride 40 and origin (10, 0), the 40×40 square covers columns 10–49 and leaves
        // black 10-pixel bands at columns 0–9 and 50–59, exactly what a centred 40×40 crop
        // removes.
        int[] square = new int[40 * 40];
        Arrays.fill(square, color);
        picture.setPixels(square, 0, 40, 10, 0, 40, 40);
        // The try closes whatever stream the caller passed in, so callers hand over ownership and
        // never close it themselves.
        try (OutputStream o = out) {
            // JPEG at quality 90 is lossy, which is why colours are later compared within a
            // tolerance, not exactly.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    /** The uploaded avatar is the picture's middle square, as UCrop cropped it. */
    public static void assertCropped(int color, String url) throws IOException {
        // The avatar is fetched from the URL the server returned, so this checks the uploaded
        // file, not a local copy.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            // A 40×40 result means the 60×40 source was cut to a square of its height.
            assertEquals(40, avatar.getWidth());
            assertEquals(40, avatar.getHeight());
            // Pixels (3, 3) and (36, 36) lie near opposite corners; if the crop window were
            // shifted toward either band, one of them would read black and fail.
            assertColor(color, avatar.getPixel(3, 3));
            assertColor(color, avatar.getPixel(36, 36));
        }
    }

    /**
     * Compares only the red, green and blue channels, each within 23; alpha is ignored. For BLUE
     * (red 51), a pixel with red 70 differs by 19 and passes, one with red 75 differs by 24 and
     * fails; the hex pixel is the failure message.
     */
    static void assertColor(int expected, int pixel) {
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 24
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 24 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 24);
    }

    /** The newest activity asked for with this request code. */
    static ShadowActivity.IntentForResult forResult(ShadowActivity shadow, int requestCode) {
        // Drains every queued for-result start and keeps the last one with a matching code;
        // non-matching entries are consumed too, and null comes back when none matched.
        ShadowActivity.IntentForResult found = null, next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) if (next.requestCode == requestCode) found = next;
        return found;
    }

    /** Picks a picture from the album, the album answering as the user would, and crops it in UCrop. */
    private void pickAvatar(Activity nickname, File picture) throws IOException {
        // The album file is written before the chooser opens, so it is in place when the result
        // points to it.
        writePicture(new FileOutputStream(picture), BLUE);
        click(nickname, R.id.nickname_header);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Here the button with id `take_photo` is the one that leads to the album request checked
        // next.
        chooser.findViewById(R.id.take_photo).performClick();
        ShadowActivity shadow = Shadows.shadowOf(nickname);
        ShadowActivity.IntentForResult album = forResult(shadow, CameraAlbumHelper.PHOTO_PICKED_WITH_DATA);
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropInUCrop();
    }

    /** Takes a photo with the camera, the camera answering as the user would, and crops it in UCrop. */
    private void takeAvatar(Activity nickname) throws Exception {
        click(nickname, R.id.nickname_header);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_camera).performClick();
        ShadowActivity shadow = Shadows.shadowOf(nickname);
        ShadowActivity.IntentForResult camera = forResult(shadow, CameraAlbumHelper.CAMERA_PICK_WITH_DATA);
        // The camera writes to the `EXTRA_OUTPUT` URI the app put in its own request, so the
        // picture goes there, through the app's content resolver.
        writePicture(nickname.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), BLUE);
        // Result data is null, as cameras that were given an output URI return it; the app must
        // read the picture from the URI it chose.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropInUCrop();
    }

    /** Submits the nickname screen: the new account lands on the Me tab; returns its stored user. */
    private SessionResponse submitToMeTab(ModifyNicknameActivity nickname) {
        // Submitting ends registration; the new session's home screen must open on the Me tab.
        click(nickname, R.id.btn_nickname_submit);
        HomeActivity home = next(host, HomeActivity.class);
        assertTrue(home.getCurrentFragment() instanceof MyFragment);
        // Returns the user the app saved locally, so callers can check name, login methods and
        // avatar URL.
        return PreferencesStore.getInstance().getUserInfo();
    }

    /** From the login screen's register item, with the typed number passed on, to the code screen. */
    private AuthCodeActivity toAuthCode() {
        // The phone is typed on the login screen before the register item is tapped; the assertion
        // below shows it was carried over.
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, PHONE);
        menu(login);
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        assertEquals(PHONE, ((EditText) register.findViewById(R.id.register_phone_num)).getText().toString());
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        return next(host, AuthCodeActivity.class);
    }

    /** Past the code screen, with the code the server sent, to the nickname screen. */
    private ModifyNicknameActivity toNickname() {
        AuthCodeActivity auth = toAuthCode();
        // Uses the code the server last issued for PHONE, as the user would read it from the SMS.
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        click(auth, R.id.btn_auth_submit);
        return next(host, ModifyNicknameActivity.class);
    }

    @Test
    public void phoneRegistrationWithInvitationAndAvatarLandsOnMeTab() throws IOException {
        // With invitation codes enabled, the register item goes through `InvitationActivity`
        // before registration.
        server.setSetting("enable_invitation_code", true);
        menu(host.start(LoginMobileActivity.class));
        InvitationActivity invitation = next(host, InvitationActivity.class);
        // No button is tapped here: typing the code is enough for the invitation screen to move on
        // to registration.
        type(invitation, R.id.et_my_invitation, "WELCOM");
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        type(register, R.id.register_phone_num, PHONE);
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        click(auth, R.id.btn_auth_submit);
        ModifyNicknameActivity nickname = next(host, ModifyNicknameActivity.class);
        // The album picture is written into the app's cache directory.
        pickAvatar(nickname, new File(nickname.getCacheDir(), "album.jpg"));
        type(nickname, R.id.nickname_username, "dave");
        SessionResponse user = submitToMeTab(nickname);
        assertEquals("dave", user.username);
        // The uploaded avatar must be the blue middle square of the picked picture.
        assertCropped(BLUE, user.avatar.url);
        // The new account logs in with its phone and password.
        login(PHONE, "secret99");
    }

    @Test
    public void theRegisterItemOfAHubBuildOpensRegistration() {
        // `isHub` is a static flag, so it is reset in `finally` for later tests even if this one
        // fails.
        MainApplication.isHub = true;
        try {
            menu(host.start(LoginMobileActivity.class));
            next(host, UserRegisterActivity.class);
        } finally {
            MainApplication.isHub = false;
        }
    }

    @Test
    public void wrongCodeIsRefused() {
        AuthCodeActivity auth = toAuthCode();
        // Chooses a code certain to differ from the real one: if the server sent 000000, 111111 is
        // typed, otherwise 000000.
        type(auth, R.id.auth_phone_code, "000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
        click(auth, R.id.btn_auth_submit);
        waitToast(s(R.string.auth_code_fail));
        // After 300 ms of settling, the code screen must still be on top and no activity may have
        // been started.
        Host.settle(300);
        assertEquals(auth, host.top());
        assertNull(Shadows.shadowOf(auth.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nicknameInUseIsRefused() {
        ModifyNicknameActivity nickname = toNickname();
        // "alice" already belongs to an existing account, so the nickname check refuses it.
        type(nickname, R.id.nickname_username, "alice");
        click(nickname, R.id.btn_nickname_submit);
        waitScrollToast(s(R.string.username_already_used));
        // A refused nickname leaves no session saved.
        assertNull(PreferencesStore.getInstance().getSession());
    }

    @Test
    public void nicknameCheckWithTheNetworkLostEndsWithAMessage() {
        ModifyNicknameActivity nickname = toNickname();
        type(nickname, R.id.nickname_username, "dave");
        server.stop(); // the network is lost; the next test starts the server again
        click(nickname, R.id.btn_nickname_submit);
        waitScrollToast(s(R.string.no_error_internal));
        // The latest dialog must not be left showing once the error message has appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weChatRegistrationThenBindingAPhone() throws Exception {
        host.start(LoginMobileActivity.class);
        // What WXEntryActivity posts once WeChat authorizes a new user (the stand-in only cancels).
        EventBus.getDefault().post(new ThirdPartyLoginEvent(1, "wx-at", "wx-rt", "wx-union-1", "wxdora", NetworkConstants.getInstance().getHost() + "/files/wx.jpg"));
        // A new third-party user must bind a phone before finishing registration.
        BindMobileActivity bind = next(host, BindMobileActivity.class);
        type(bind, R.id.bind_mobile_phone_num, PHONE);
        click(bind, R.id.bind_mobile_get_auth_code);
        // The code is read only after the server has issued it, so the test waits for it first.
        Host.waitFor("code sent", () -> server.lastSmsCode(PHONE) != null, 10000);
        type(bind, R.id.bind_mobile_auth_code, server.lastSmsCode(PHONE));
        click(bind, R.id.bind_mobile_submit);
        ModifyNicknameActivity nickname = next(host, ModifyNicknameActivity.class);
        // The nickname field starts filled with the name carried by the WeChat event.
        assertEquals("wxdora", ((EditText) nickname.findViewById(R.id.nickname_username)).getText().toString());
        takeAvatar(nickname);
        type(nickname, R.id.nickname_username, "dora");
        type(nickname, R.id.nickname_pwd, "dora1234");
        SessionResponse user = submitToMeTab(nickname);
        assertEquals("dora", user.username);
        // The account now logs in both by phone and by WeChat, listed in that order.
        assertEquals(Arrays.asList("mobile", "wechat"), user.login_methods);
        assertCropped(BLUE, user.avatar.url);
        login(PHONE, "dora1234");
    }

    @Test
    public void changingTheBoundPhone() {
        // The seeded account 13800000001 is moved to PHONE, then logs in there with its unchanged
        // password.
        login("13800000001", "alice123");
        SettingActivity settings = host.start(SettingActivity.class);
        row(settings.findViewById(R.id.setting_list), s(R.string.phone)).performClick();
        MobileSettingActivity mobile = next(host, MobileSettingActivity.class);
        TextView shown = mobile.findViewById(R.id.tv_unbind_phone_num);
        // `shown` is the TextView later watched for the new number, which the screen updates in
        // place.
        assertEquals("13800000001", shown.getText().toString());
        click(mobile, R.id.btn_change_phone_num);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bind_phone)).setText(PHONE);
        dialog.findViewById(R.id.bind_phone_code_btn).performClick();
        Host.waitFor("code sent", () -> server.lastSmsCode(PHONE) != null, 10000);
        ((EditText) dialog.findViewById(R.id.bind_phone_code)).setText(server.lastSmsCode(PHONE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen must replace the old number with PHONE once the server accepts the change.
        Host.waitFor("new phone shown", () -> PHONE.equals(shown.getText().toString()), 10000);
        login(PHONE, "alice123");
    }

    /** The status a settings row shows (bound or not). */
    private static boolean shows(RecyclerView list, String title, int status) {
        // Looks up the row by its title and checks whether it also shows the given status string.
        View row = row(list, title);
        return Host.texts(row).contains(s(status));
    }

    @Test
    public void weChatAndWeiboBindingsThroughTheStandInsAndUnbinding() {
        login("13800000001", "alice123");
        SettingActivity settings = host.start(SettingActivity.class);
        RecyclerView list = settings.findViewById(R.id.setting_list);
        String wechat = s(R.string.wechat), weibo = s(R.string.weibo);
        // Before binding, the WeChat row shows `R.string.unbind`; after binding it shows
        // `R.string.bind`.
        assertTrue(shows(list, wechat, R.string.unbind));
        row(list, wechat).performClick();
        // Tapping a row opens the entry activity, which finishes right away; for WeChat the user
        // sees the cancel toast.
        assertTrue(next(host, WXEntryActivity.class).isFinishing());
        waitToast(s(R.string.share_cancel));
        row(list, weibo).performClick();
        assertTrue(next(host, WBEntryActivity.class).isFinishing());

        // What WXEntryActivity posts for a logged-in user once WeChat authorizes.
        EventBus.getDefault().post(new BindWxEvent("wx-at", "wx-rt", "wx-union-alice"));
        // The event alone is enough for the row to switch to the bound label.
        Host.waitFor("WeChat bound", () -> shows(list, wechat, R.string.bind), 10000);
        row(list, wechat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog unbinds WeChat on the server; the row returns to
        // `R.string.unbind`.
        Host.waitFor("WeChat unbound", () -> shows(list, wechat, R.string.unbind), 10000);
        waitToast(s(R.string.success));
        // After unbinding, phone is the account's only login method.
        assertEquals(Collections.singletonList("mobile"), PreferencesStore.getInstance().getUserInfo().login_methods);
        // Weibo was never bound, so its row still shows `R.string.unbind`.
        assertTrue(shows(list, weibo, R.string.unbind));
    }
}
