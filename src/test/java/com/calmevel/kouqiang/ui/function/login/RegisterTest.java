package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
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
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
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

    /** Picks a picture from the album and crops it, the album and UCrop answering as the user would. */
    static void pickAvatar(Activity nickname, File picture) throws IOException {
        writePicture(picture);
        click(nickname, R.id.nickname_header);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.take_photo).performClick();
        ShadowActivity shadow = Shadows.shadowOf(nickname);
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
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
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        menu(login);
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
        assertEquals("dave", PreferencesStore.getInstance().getUserInfo().username);
        assertTrue(PreferencesStore.getInstance().getUserInfo().avatar.url, PreferencesStore.getInstance().getUserInfo().avatar.url.contains("/files/avatars/"));
        // The new account logs in with its phone and password.
        login(PHONE, "secret99");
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
