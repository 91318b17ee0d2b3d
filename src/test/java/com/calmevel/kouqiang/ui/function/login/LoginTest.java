/*
 * Tests logging in by phone, resetting a password, cancelled third-party logins, logging out, and
 * the handling of an unauthorized answer. Also provides the static helpers `AccountTest` imports:
 * `s`, `type`, `click`, `next`, `row`, `waitToast` and `waitScrollToast`. These helpers poll with
 * `Host.waitFor` under a 10-second limit instead of sleeping, and `click` idles the main looper so
 * that posted work and started activities become visible. The results are checked through
 * `PreferencesStore`, Robolectric's shadows and direct requests to the server.
 */
package com.calmevel.kouqiang.ui.function.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.HomeActivity;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetUserInfoRequest;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.ui.fragment.home.HomeFragment;
import com.calmevel.kouqiang.ui.fragment.me.SettingActivity;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.wbapi.WBEntryActivity;
import com.calmevel.kouqiang.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logging in by phone, resetting the password, cancelled WeChat and Weibo logins, logging out. */
public class LoginTest extends AppTest {
    /**
     * Resolves a string resource with the application's resources, so tests compare against the
     * same text the app shows.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Sets the text directly; no focus change or idling follows, so any listener runs only
     * synchronously.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling lets clicks that post work or start activities finish before the caller checks
        // the result.
        Host.idle();
    }

    /** Starts what the app has asked for until an activity of this class has started; returns it. */
    static <T extends Activity> T next(Host host, Class<T> cls) {
        // Only activities started after this call count; an older instance of the same class on
        // the stack can never satisfy the wait.
        int from = host.started.size();
        Host.waitFor(cls.getSimpleName(), () -> {
            // Each poll has the host start whatever the app asked for, so chains of activities are
            // followed until the wanted one appears.
            host.follow();
            for (int i = from; i < host.started.size(); i++) if (cls.isInstance(host.started.get(i).get())) return true;
            return false;
        }, 10000);
        // Scans back from the newest start and returns the latest instance of `cls`; the wait
        // above guarantees one exists.
        for (int i = host.started.size() - 1; ; i--) if (cls.isInstance(host.started.get(i).get())) return cls.cast(host.started.get(i).get());
    }

    /** Waits for the list row showing this text. */
    static View row(RecyclerView list, String text) {
        // A one-element array lets the lambda hand back the row it found.
        View[] found = new View[1];
        Host.waitFor("row " + text, () -> {
            // Only rows currently laid out are checked; if several match, the last one wins.
            for (int i = 0; i < list.getChildCount(); i++) if (Host.texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Waits for a plain toast with this text. */
    static void waitToast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text does not count
        // once another has replaced it.
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Waits for a scroll toast (a toast with its own view) with this text. */
    static void waitScrollToast(String text) {
        Host.waitFor("scroll toast " + text, () -> {
            Toast toast = ShadowToast.getLatestToast();
            // A scroll toast has its own view holding a TextView with id `scroll_toast`; a toast
            // without a view can never match.
            return toast != null && toast.getView() != null
                    && text.equals(((TextView) toast.getView().findViewById(R.id.scroll_toast)).getText().toString());
        }, 10000);
    }

    @Test
    public void phoneLoginSavesSessionAndHomeHearsOfIt() {
        // The home screen is started first so that it is running to hear the session event.
        host.start(HomeActivity.class);
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        type(login, R.id.login_phone_num, "13800000002");
        type(login, R.id.login_phone_pwd, "bob12345");
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.login_success));
        assertEquals("bob", PreferencesStore.getInstance().getUserInfo().username);
        // SessionEvent: the running home screen reloads the roles, now those of board 2's moderator.
        Host.waitFor("moderator roles", () -> PreferencesStore.getInstance().getUserRoles().move_topic.contains("2"), 10000);
        // `follow` must eventually start `HomeActivity`, showing that login leads home.
        Host.waitFor("home", () -> host.follow() instanceof HomeActivity, 10000);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirMessages() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        // Submitting with both fields empty shows `input_null` before the wrong-password case is
        // tried.
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.input_null));
        type(login, R.id.login_phone_num, "13800000001");
        type(login, R.id.login_phone_pwd, "wrong-password");
        click(login, R.id.btn_login_submit);
        waitToast(s(R.string.wrong_password));
        // A wrong password saves no session and keeps the login screen open.
        assertNull(PreferencesStore.getInstance().getSession());
        assertFalse(login.isFinishing());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        // The find-password link reuses `AuthCodeActivity`, here with the phone typed on that
        // screen.
        click(login, R.id.login_mobile_find_pwd);
        AuthCodeActivity auth = next(host, AuthCodeActivity.class);
        type(auth, R.id.auth_phone_num, "13800000003");
        click(auth, R.id.auth_get_auth_code);
        Host.waitFor("code sent", () -> server.lastSmsCode("13800000003") != null, 10000);
        type(auth, R.id.auth_phone_code, server.lastSmsCode("13800000003"));
        click(auth, R.id.btn_auth_submit);
        ResetPwdActivity reset = next(host, ResetPwdActivity.class);
        type(reset, R.id.reset_pwd_pwd, "carol-new1");
        type(reset, R.id.reset_pwd_pwd_again, "carol-new1");
        click(reset, R.id.reset_pwd_submit);
        waitToast(s(R.string.reset_pwd_success));
        // After a successful reset the app opens the login screen again, where the new password is
        // used.
        LoginMobileActivity again = next(host, LoginMobileActivity.class);
        type(again, R.id.login_phone_num, "13800000003");
        type(again, R.id.login_phone_pwd, "carol-new1");
        click(again, R.id.btn_login_submit);
        waitToast(s(R.string.login_success));
        assertEquals("carol", PreferencesStore.getInstance().getUserInfo().username);
    }

    @Test
    public void cancelledWeChatAndWeiboLoginsLeaveTheUserLoggedOut() {
        LoginMobileActivity login = host.start(LoginMobileActivity.class);
        click(login, R.id.login_wx);
        // The WeChat stand-in answers through the app's WXEntryActivity as a user who cancels.
        Activity wx = next(host, WXEntryActivity.class);
        // The cancel toast appears for WeChat; the Weibo step below only checks that its entry
        // activity finishes.
        waitToast(s(R.string.share_cancel));
        assertTrue(wx.isFinishing());
        click(login, R.id.login_wb);
        Activity wb = next(host, WBEntryActivity.class);
        assertTrue(wb.isFinishing());
        // After 700 ms of settling, no session exists and the original login screen is still on
        // top.
        Host.settle(700);
        assertNull(PreferencesStore.getInstance().getSession());
        assertEquals(login, host.top());
    }

    @Test
    public void logoutEndsTheSessionOnServerAndApp() {
        // The returned session holds the access token that is reused below after logout.
        SessionResponse session = login("13800000001", "alice123");
        SettingActivity settings = host.start(SettingActivity.class);
        RecyclerView list = settings.findViewById(R.id.setting_list);
        row(list, s(R.string.exit)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeActivity home = next(host, HomeActivity.class);
        assertNull(PreferencesStore.getInstance().getSession());
        assertTrue(settings.isFinishing());
        // The server no longer knows the old token.
        GetUserInfoRequest request = new GetUserInfoRequest();
        // The old token is sent by hand, outside the app's session, to ask the server directly.
        request.addHeaders("Authorization", "token " + session.access_token.token);
        SessionResponse user = new RequestLogic.Builder().setTaskId("old_token").setRequest(request).build().executeSync(SessionResponse.class);
        // The server answers with error code "unauthorized", so logout revoked the token there and
        // not only in the app.
        assertEquals("unauthorized", user.respError.code);
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void anUnauthorizedAnswerLeadsToRegistration() throws Exception {
        login("13800000001", "alice123");
        server.reset(); // the server has forgotten the session, as when it expires
        MobileSettingActivity mobile = host.start(MobileSettingActivity.class);
        // Any authenticated request now gets an unauthorized answer; here it is the code request
        // for a new phone.
        click(mobile, R.id.btn_change_phone_num);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bind_phone)).setText("13900000007");
        dialog.findViewById(R.id.bind_phone_code_btn).performClick();
        waitToast(s(R.string.no_login));
        // The app answers the unauthorized reply with the `no_login` toast and then opens
        // registration.
        next(host, UserRegisterActivity.class);
    }
}
