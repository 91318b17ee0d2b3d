package com.calmevel.kouqiang.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start and the tests: it starts the activities the
 * app asks for (Robolectric only records them), and runs the main looper while the app's
 * background work (network, sockets) goes on.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Installs the app with its manifest's permissions granted, as `adb install -g` would, on a device with its storage mounted. */
    public Host() {
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(app).grantPermissions(requested);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity through resume, as the system would: with its own copy of the intent. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent asked) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Starts, in the order asked, every activity the app has asked for since the last call; returns the last. */
    public Activity follow() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> asked = new ArrayList<>();
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            asked.add(0, next);
        }
        Activity last = null;
        for (Intent intent : asked) {
            if (intent.getComponent() != null) last = start(intent);
        }
        return last;
    }

    /** The newest started activity that is not finishing. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    private static long lastIdle;

    /** Runs the main looper, its clock moving on as real time has since the last call. */
    public static synchronized void idle() {
        long now = System.currentTimeMillis();
        long elapsed = lastIdle == 0 ? 0 : Math.min(now - lastIdle, 1000);
        lastIdle = now;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets background work and the main looper run for the given time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** The texts of the visible TextViews under a view, in tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
