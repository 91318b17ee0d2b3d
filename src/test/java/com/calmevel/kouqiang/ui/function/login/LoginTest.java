package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logging in by phone and password (LoginMobileActivity). */
public class LoginTest extends AppTest {
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Waits for a plain toast with this text. */
    static void waitToast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Waits for a scroll toast (a toast with its own view) with this text. */
    static void waitScrollToast(String text) {
        Host.waitFor("scroll toast " + text, () -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && toast.getView() != null
                    && text.equals(((TextView) toast.getView().findViewById(R.id.scroll_toast)).getText().toString());
        }, 10000);
    }

    @Test
    public void phoneLoginSavesSessionAndHomeHearsOfIt() {
        host.start(HomeActivity.class);
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, "13800000002");
        type(login, R.id.login_phone_pwd, "bob12345");
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.login_success));
        assertEquals("bob", PreferencesStore.getInstance().getUserInfo().username);
        // SessionEvent: the running home screen reloads the roles, now those of board 2's moderator.
        Host.waitFor("moderator roles", () -> PreferencesStore.getInstance().getUserRoles().move_topic.contains("2"), 10000);
        Host.waitFor("home", () -> host.follow() instanceof HomeActivity, 10000);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirMessages() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.input_null));
        type(login, R.id.login_phone_num, "13800000001");
        type(login, R.id.login_phone_pwd, "wrong-password");
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.wrong_password));
        assertNull(PreferencesStore.getInstance().getSession());
        assertFalse(login.isFinishing());
    }
}
