/*
 * Feeds the app push broadcasts shaped like those the push service delivers, then checks the
 * results. At login, the installation's pushID changes from "logout" to the user's id, and
 * deviceToken takes the stored device id. A push is shown as a notification titled by its type
 * that opens HomeActivity, and a notification-type push also lights the tab bar badge. With
 * do-not-disturb saved, pushes are dropped. notifications wraps the shadow notification manager so
 * the test can read what was posted.
 */
package com.calmevel.kouqiang.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.avos.avoscloud.AVInstallation;
import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.views.MainTabBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;

public class PushTest extends AppTest {
    /**
     * The pushID expected on the installation after alice logs in.
     */
    static final String ALICE = "8d2e4f6a0c1b3d5e7f9a1c3e5b7d9f02";

    /** A push as the push service delivers it to the app; a null type sends the payload without extras. */
    private static void push(String type, String alert) {
        Intent intent = new Intent(MyPushReceiver.ACTION_PUSH);
        // The payload is JSON text under the "com.avos.avoscloud.Data" extra. For type "message"
        // and alert "hi" it reads {"alert":"hi","extras":{"type":"message"}}. A null type leaves
        // out the extras object. The alert is spliced in unescaped, so it must not contain a
        // double quote.
        intent.putExtra("com.avos.avoscloud.Data", "{\"alert\":\"" + alert + "\"" + (type == null ? "" : ",\"extras\":{\"type\":\"" + type + "\"}") + "}");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling lets the receiver and the UI work it posts run before the test asserts.
        Host.idle();
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushRegistersOnLoginAndShowsTheNotification() {
        HomeActivity home = host.start(HomeActivity.class);
        MainTabBar tabBar = home.findViewById(R.id.main_tab_bar);
        assertEquals("logout", AVInstallation.getCurrentInstallation().get("pushID"));
        assertFalse(tabBar.noti_layout.isShown());

        login("13800000001", "alice123");
        assertEquals(ALICE, AVInstallation.getCurrentInstallation().get("pushID"));
        assertEquals(PreferencesStore.getInstance().getDeviceId(), AVInstallation.getCurrentInstallation().get("deviceToken"));
        assertTrue(tabBar.noti_layout.isShown());
        assertFalse(tabBar.noti_tag.isShown());

        push("notification", "bob 评论了你的话题");
        // Each push is read back as the notification with id -1.
        Notification shown = notifications().getNotification(-1);
        assertEquals("通知", Shadows.shadowOf(shown).getContentTitle().toString());
        assertEquals("bob 评论了你的话题", Shadows.shadowOf(shown).getContentText().toString());
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        // A push of type notification also lights the notify badge.
        assertEquals(View.VISIBLE, tabBar.noti_tag.getVisibility());

        push("message", "carol 给你发了私信");
        assertEquals("私信", Shadows.shadowOf(notifications().getNotification(-1)).getContentTitle().toString());
        // After two pushes only one notification is posted, because both use id -1 and the second
        // replaces the first.
        assertEquals(1, notifications().size());

        // a push sent with its text alone is shown without a title
        push(null, "今晚维护");
        // Without extras there is no type to pick a title from, so the title is empty and the
        // alert still shows as text.
        assertEquals("", Shadows.shadowOf(notifications().getNotification(-1)).getContentTitle().toString());
        assertEquals("今晚维护", Shadows.shadowOf(notifications().getNotification(-1)).getContentText().toString());
    }

    @Test
    public void doNotDisturbDropsThePush() {
        login("13800000001", "alice123");
        HomeActivity home = host.start(HomeActivity.class);
        MainTabBar tabBar = home.findViewById(R.id.main_tab_bar);
        // Do-not-disturb is saved after login and after the home screen is up, so the push is
        // dropped on delivery: nothing is posted and the badge stays hidden.
        PreferencesStore.getInstance().saveIsDisturb(true);
        push("notification", "bob 评论了你的话题");
        assertEquals(0, notifications().size());
        assertNotEquals(View.VISIBLE, tabBar.noti_tag.getVisibility());
    }
}
