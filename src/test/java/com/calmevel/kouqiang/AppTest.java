package com.calmevel.kouqiang;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.host.Server;
import com.calmevel.kouqiang.network.im.WebSocketClient;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.MobileLoginRequest;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
        // The support FileProvider caches storage roots process-wide; each test has its own storage.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        host = new Host();
    }

    @After
    public void tearDownApp() {
        WebSocketClient.getInstance().disconnect();
        EventBus.getDefault().destroy();
    }

    /** Logs in as the login screen does (POST /v1/login, then the session saved); the seed's phones and passwords are in the README. */
    protected SessionResponse login(String phone, String password) {
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phone);
        request.addParams("password", password);
        SessionResponse session = new RequestLogic.Builder().setTaskId("test_login").setRequest(request).build().executeSync(SessionResponse.class);
        if (session.respCode != 0) throw new AssertionError("login failed: " + session.respError.code);
        PreferencesStore.getInstance().saveSession(session);
        Host.idle();
        return session;
    }

    /**
     * Pulls a list down as a finger would. The spinner's animation ends on a drawn frame, which this
     * host never draws: it is ended as that frame would end it, which starts the refresh.
     */
    protected static void pull(android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            // The finger takes its time, and the main looper runs on meanwhile.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_UP, x, 1200, 0));
        if (!layout.isRefreshing()) throw new AssertionError("the pull did not start a refresh");
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        Host.settle(300);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(layout.getChildAt(i));
        }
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

    /** A view and every view under it, in tree order. */
    protected static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** In the photo picker the app asked for, taps the newest photo, then 完成; the host hands the pick back. */
    protected void pickNewestPhoto() {
        Activity picker = host.follow();
        if (!(picker instanceof com.werb.pickphotoview.PickPhotoActivity)) throw new AssertionError("no picker: " + picker);
        List<View> pv = views(picker.getWindow().getDecorView());
        pv.stream().filter(v -> v instanceof AdapterView).forEach(v -> ((AdapterView<?>) v).performItemClick(null, 0, 0));
        pv.stream().filter(v -> v instanceof TextView && "完成".equals(((TextView) v).getText().toString())).forEach(View::performClick);
        Host.idle();
    }

    /** In the crop screen the app asked for, once the picture is in, taps the crop item; the host hands the crop back. */
    protected void cropInUCrop() {
        Activity crop = host.follow();
        if (!(crop instanceof com.yalantis.ucrop.UCropActivity)) throw new AssertionError("no crop screen: " + crop);
        ImageView image = crop.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        Host.waitFor("the picture to crop", () -> image.getDrawable() != null, 10000);
        org.robolectric.Shadows.shadowOf(crop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        Host.waitFor("the crop", crop::isDestroyed, 10000);
    }
}
