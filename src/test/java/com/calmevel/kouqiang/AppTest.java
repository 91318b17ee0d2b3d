package com.calmevel.kouqiang;

import android.app.Activity;
import android.view.View;

import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.host.Server;
import com.calmevel.kouqiang.network.im.WebSocketClient;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import stubs.server.StubServer;

/**
 * Base of the app's tests: the server stand-in from its seed, a fresh install of the app in the
 * Robolectric host, and the app's process-wide singletons dropped as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Host host;

    @Before
    public void setUpApp() throws Exception {
        server = Server.ensure();
        server.reset();
        for (String singleton : new String[]{"utils.PreferencesStore.mInstance", "ui.function.im.IMController.controller",
                "persistence.DBOperate.instance", "controller.PushController.controller"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName("com.calmevel.kouqiang." + singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        host = new Host();
    }

    @After
    public void tearDownApp() {
        WebSocketClient.getInstance().disconnect();
        EventBus.getDefault().destroy();
    }

    /** The visible texts of an activity's window. */
    protected static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    protected static boolean shows(Activity activity, String text) {
        for (String t : texts(activity)) {
            if (t.contains(text)) return true;
        }
        return false;
    }

    protected static boolean visible(View view) {
        return view != null && view.isShown();
    }
}
