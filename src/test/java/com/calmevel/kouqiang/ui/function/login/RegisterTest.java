package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.CameraAlbumHelper;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.controller.InvitationActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.ui.fragment.me.MyFragment;
import com.calmevel.kouqiang.network.response.SessionResponse;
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
import java.io.InputStream;
import java.net.URL;

import static com.calmevel.kouqiang.ui.function.login.LoginTest.click;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.s;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.type;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitScrollToast;
import static com.calmevel.kouqiang.ui.function.login.LoginTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering by phone: UserRegisterActivity → AuthCodeActivity → ModifyNicknameActivity. */
public class RegisterTest extends AppTest {
    static final String PHONE = "13900000009";
    static final int BLUE = 0xff3366cc;

    /** Starts what the app has asked for until an activity of this class has started; returns it. */
    static <T extends Activity> T next(Host host, Class<T> cls) {
        int from = host.started.size();
        Host.waitFor(cls.getSimpleName(), () -> {
            host.follow();
            for (int i = from; i < host.started.size(); i++) if (cls.isInstance(host.started.get(i).get())) return true;
            return false;
        }, 10000);
        for (int i = host.started.size() - 1; ; i--) if (cls.isInstance(host.started.get(i).get())) return cls.cast(host.started.get(i).get());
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
        picture.eraseColor(BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void assertColor(int expected, int pixel) {
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 24
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 24 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 24);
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
        // The album and crop screens were answered here: the host must not start them.
        while (Shadows.shadowOf(nickname.getApplication()).getNextStartedActivity() != null) ;
    }

    /** From the login screen's register item, with the typed number passed on, to the code screen. */
    private AuthCodeActivity toAuthCode() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, PHONE);
        menu(login);
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        assertEquals(PHONE, ((EditText) register.findViewById(R.id.register_phone_num)).getText().toString());
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        return next(host, AuthCodeActivity.class);
    }

    @Test
    public void phoneRegistrationWithInvitationAndAvatarLandsOnMeTab() throws IOException {
        server.setSetting("enable_invitation_code", true);
        menu(host.start(LoginMobileActivity.class));
        InvitationActivity invitation = next(host, InvitationActivity.class);
        type(invitation, R.id.et_my_invitation, "WELCOM");
        UserRegisterActivity register = next(host, UserRegisterActivity.class);
        type(register, R.id.register_phone_num, PHONE);
        type(register, R.id.register_phone_pwd, "secret99");
        click(register, R.id.btn_register_submit);
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        click(auth, R.id.btn_auth_submit);
        ModifyNicknameActivity nickname = next(host, ModifyNicknameActivity.class);
        pickAvatar(nickname, new File(nickname.getCacheDir(), "album.jpg"));
        type(nickname, R.id.nickname_username, "dave");
        click(nickname, R.id.btn_nickname_submit);

        HomeActivity home = next(host, HomeActivity.class);
        assertTrue(home.getCurrentFragment() instanceof MyFragment);
        SessionResponse user = PreferencesStore.getInstance().getUserInfo();
        assertEquals("dave", user.username);
        try (InputStream in = new URL(user.avatar.url).openStream()) {
            assertColor(BLUE, BitmapFactory.decodeStream(in).getPixel(20, 20));
        }
        // The new account logs in with its phone and password.
        login(PHONE, "secret99");
    }

    @Test
    public void wrongCodeIsRefused() {
        AuthCodeActivity auth = toAuthCode();
        type(auth, R.id.auth_phone_code, "000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
        click(auth, R.id.btn_auth_submit);
        waitToast(s(R.string.auth_code_fail));
        Host.settle(300);
        assertEquals(auth, host.top());
        assertNull(Shadows.shadowOf(auth.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nicknameInUseIsRefused() {
        AuthCodeActivity auth = toAuthCode();
        type(auth, R.id.auth_phone_code, server.lastSmsCode(PHONE));
        click(auth, R.id.btn_auth_submit);
        ModifyNicknameActivity nickname = next(host, ModifyNicknameActivity.class);
        type(nickname, R.id.nickname_username, "alice");
        click(nickname, R.id.btn_nickname_submit);
        waitScrollToast(s(R.string.username_already_used));
        assertNull(PreferencesStore.getInstance().getSession());
    }
}
