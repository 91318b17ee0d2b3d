package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.CameraAlbumHelper;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.InvitationActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.calmevel.kouqiang.ui.function.login.LoginTest.click;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.s;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.type;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitScrollToast;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Registering by phone: UserRegisterActivity → AuthCodeActivity → ModifyNicknameActivity. */
public class RegisterTest extends AppTest {
    static final String PHONE = "13900000009";

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Host host, Class<T> cls) {
        Host.waitFor(cls.getSimpleName(), () -> cls.isInstance(host.follow()) || cls.isInstance(host.top()), 10000);
        return (T) host.top();
    }

    static void menu(Activity activity) {
        // SoleToolbar wraps the appcompat Toolbar that holds the menu.
        Menu menu = ((Toolbar) ((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Host.idle();
    }

    static void writePicture(File file) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The newest activity started for this request code. */
    static ShadowActivity.IntentForResult forResult(ShadowActivity shadow, int requestCode) {
        ShadowActivity.IntentForResult found = null, next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) if (next.requestCode == requestCode) found = next;
        return found;
    }

    /** Picks a picture from the album and crops it, the album and UCrop answering as the user would. */
    static void pickAvatar(Activity nickname, File picture) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage mounted
        writePicture(picture);
        click(nickname, R.id.nickname_header);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.take_photo).performClick();
        ShadowActivity shadow = Shadows.shadowOf(nickname);
        ShadowActivity.IntentForResult album = forResult(shadow, CameraAlbumHelper.PHOTO_PICKED_WITH_DATA);
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = forResult(shadow, UCrop.REQUEST_CROP);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writePicture(new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** From the login screen's register item to the nickname screen. */
    private ModifyNicknameActivity toNickname() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, PHONE);
        menu(login);
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        assertEquals(PHONE, ((android.widget.EditText) register.findViewById(R.id.register_phone_num)).getText().toString());
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        click(auth, R.id.btn_auth_submit);
        return next(host, ModifyNicknameActivity.class);
    }

    @Test
    public void phoneRegistrationWithInvitationAndAvatarLandsOnMeTab() throws IOException {
        server.setSetting("enable_invitation_code", true);
        System.out.println("STEP 106"); System.out.flush();
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        System.out.println("STEP 107"); System.out.flush();
        menu(login);
        System.out.println("STEP 108"); System.out.flush();
        InvitationActivity invitation = next(host, InvitationActivity.class);
        System.out.println("STEP 109"); System.out.flush();
        type(invitation, R.id.et_my_invitation, "WELCOM");
        System.out.println("STEP 110"); System.out.flush();
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        System.out.println("STEP 111"); System.out.flush();
        type(register, R.id.register_phone_num, PHONE);
        System.out.println("STEP 112"); System.out.flush();
        type(register, R.id.register_phone_pwd, "secret99");
        System.out.println("STEP 113"); System.out.flush();
        click(register, R.id.btn_register_submit);
        System.out.println("STEP 114"); System.out.flush();
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        System.out.println("STEP 115"); System.out.flush();
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        System.out.println("STEP 116"); System.out.flush();
        click(auth, R.id.btn_auth_submit);
        System.out.println("STEP 117"); System.out.flush();
        ModifyNicknameActivity nickname = next(host, ModifyNicknameActivity.class);
        System.out.println("STEP 118"); System.out.flush();
        pickAvatar(nickname, new File(nickname.getCacheDir(), "album.jpg"));
        System.out.println("STEP 119"); System.out.flush();
        type(nickname, R.id.nickname_username, "dave");
        System.out.println("STEP 120"); System.out.flush();
        click(nickname, R.id.btn_nickname_submit);
        System.out.println("STEP 121"); System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("   at " + el); } }));
        HomeActivity home = next(host, HomeActivity.class);
        System.out.println("STEP 122"); System.out.flush();
        assertTrue(home.getCurrentFragment() instanceof MyFragment);
        System.out.println("STEP 123"); System.out.flush();
        assertEquals("dave", PreferencesStore.getInstance().getUserInfo().username);
        System.out.println("STEP 124"); System.out.flush();
        assertTrue(PreferencesStore.getInstance().getUserInfo().avatar.url, PreferencesStore.getInstance().getUserInfo().avatar.url.contains("/files/avatars/"));
        System.out.println("STEP 125"); System.out.flush();
        // The new account logs in with its phone and password.
        login(PHONE, "secret99");
        System.out.println("STEP 127"); System.out.flush();
    }

    @Test
    public void wrongCodeIsRefused() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, PHONE);
        menu(login);
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        String code = server.lastSmsCode(PHONE);
        type(auth, R.id.auth_phone_code, code.equals("000000") ? "111111" : "000000");
        click(auth, R.id.btn_auth_submit);
        waitToast(s(R.string.auth_code_fail));
        Host.settle(300);
        assertEquals(auth, host.top());
        assertEquals(null, Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nicknameInUseIsRefused() {
        ModifyNicknameActivity nickname = toNickname();
        type(nickname, R.id.nickname_username, "alice");
        click(nickname, R.id.btn_nickname_submit);
        waitScrollToast(s(R.string.username_already_used));
        assertEquals(null, PreferencesStore.getInstance().getSession());
    }
}
