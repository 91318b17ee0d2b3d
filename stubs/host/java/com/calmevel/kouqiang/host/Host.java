package com.calmevel.kouqiang.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start and the tests: it starts the activities the
 * app asks for (Robolectric only records them) and moves them through their lifecycle as the
 * system does, and runs the main looper while the app's background work (network, sockets) goes on.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private enum State { RESUMED, PAUSED, STOPPED, DESTROYED }
    /** Where each started activity is in its lifecycle, as the system keeps it. */
    private final Map<ActivityController<? extends Activity>, State> states = new HashMap<>();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /** Who asked for each activity started for a result, with the intent it asked with. */
    private final Map<ActivityController<? extends Activity>, Asked> askedBy = new HashMap<>();
    /** The results handed back to each asking activity, delivered before it next resumes. */
    private final Map<ActivityController<? extends Activity>, List<Runnable>> results = new HashMap<>();
    /** The request that follow() is starting, if one asked for a result. */
    private Asked asking;
    /** The host of the running app, whose activities idle() moves on as the system would. */
    private static Host current;

    /** Installs the app with its manifest's permissions granted, as `adb install -g` would, on a device with its storage mounted. */
    public Host() {
        current = this;
        try {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(app).grantPermissions(requested);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an activity as the system would: with its own copy of the intent, the launch modes
     * and flags honoured (a running singleTask activity, or one named with FLAG_ACTIVITY_CLEAR_TOP,
     * has the activities above it finished; singleTask and singleTop ones get the intent through
     * onNewIntent), the activity below paused, and stopped once an opaque window covers it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent asked) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> running = null;
            for (ActivityController<? extends Activity> c : started) {
                if (c.get().getClass() == cls && !finishing(c)) running = (ActivityController<T>) c;
            }
            boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (running != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || singleTop && running.get() == top())) {
                for (int i = started.indexOf(running) + 1; i < started.size(); i++) {
                    if (!finishing(started.get(i))) started.get(i).get().finish();
                }
                if (singleTask || singleTop) {
                    pauseResumed();
                    if (states.get(running) == State.STOPPED) running.restart();
                    resume(running.newIntent(intent));
                    system();
                    idle();
                    return running.get();
                }
                running.get().finish();
            }
            pauseResumed();
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            started.add(controller);
            if (asking != null) askedBy.put(controller, asking);
            // An activity that finishes in onCreate is destroyed at once, without being started.
            if (controller.create().get().isFinishing()) {
                sendResult(controller);
                controller.destroy();
                states.put(controller, State.DESTROYED);
            } else {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                states.put(controller, State.RESUMED);
            }
            system();
            idle();
            return controller.get();
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Asked {
        final ActivityController<? extends Activity> asker;
        final Intent intent;

        Asked(ActivityController<? extends Activity> asker, Intent intent) {
            this.asker = asker;
            this.intent = intent;
        }
    }

    /** A finishing activity's result (RESULT_CANCELED and no data unless it set one) goes to the activity that asked for it. */
    private void sendResult(ActivityController<? extends Activity> c) {
        Asked asked = askedBy.remove(c);
        if (asked == null) return;
        int code = Shadows.shadowOf(c.get()).getResultCode();
        Intent data = Shadows.shadowOf(c.get()).getResultIntent();
        results.computeIfAbsent(asked.asker, k -> new ArrayList<>())
                .add(() -> Shadows.shadowOf(asked.asker.get()).receiveResult(asked.intent, code, data));
    }

    /** Resumes an activity, first handing it the results sent to it, as the system does. */
    private void resume(ActivityController<? extends Activity> c) {
        List<Runnable> delivered = results.remove(c);
        if (delivered != null) delivered.forEach(Runnable::run);
        c.resume().topActivityResumed(true);
        states.put(c, State.RESUMED);
    }

    private boolean finishing(ActivityController<? extends Activity> c) {
        return states.get(c) == State.DESTROYED || c.get().isFinishing();
    }

    private void pauseResumed() {
        for (ActivityController<? extends Activity> c : started) {
            if (states.get(c) == State.RESUMED) {
                c.pause();
                states.put(c, State.PAUSED);
            }
        }
    }

    /**
     * The system's part after the app has run: a finishing activity pauses, the one below comes
     * back (restarted if it was stopped) and resumes, then the finishing one stops and is
     * destroyed; an activity under an opaque window stops, one under only translucent ones pauses.
     * Returns whether anything changed. An activity the app asked for, and follow() has not yet
     * started, comes first: the system handles a start before a finish asked after it.
     */
    private boolean system() {
        Intent asked = Shadows.shadowOf(app).peekNextStartedActivity();
        if (asked != null && asked.getComponent() != null) return false;
        boolean changed = false;
        ActivityController<? extends Activity> top = null;
        for (ActivityController<? extends Activity> c : started) {
            if (states.get(c) != State.DESTROYED && c.get().isFinishing()) sendResult(c);
            if (states.get(c) == State.RESUMED && c.get().isFinishing()) {
                c.pause();
                states.put(c, State.PAUSED);
                changed = true;
            }
            if (!finishing(c)) top = c;
        }
        if (top != null && states.get(top) != State.RESUMED) {
            if (states.get(top) == State.STOPPED) top.restart();
            resume(top);
            changed = true;
        }
        boolean covered = false;
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = started.get(i);
            State state = states.get(c);
            if (state == State.DESTROYED) continue;
            if (c.get().isFinishing()) {
                if (state == State.PAUSED) c.stop();
                c.destroy();
                states.put(c, State.DESTROYED);
                changed = true;
                continue;
            }
            if (covered && state != State.STOPPED) {
                if (state == State.RESUMED) c.pause();
                c.stop().saveInstanceState(new Bundle());
                states.put(c, State.STOPPED);
                changed = true;
            } else if (!covered && c != top && state != State.PAUSED) {
                if (state == State.STOPPED) c.restart();
                else c.pause();
                states.put(c, State.PAUSED);
                changed = true;
            }
            covered |= opaque(c.get());
        }
        return changed;
    }

    /** Whether the activity's window hides the ones below it: its theme is neither translucent nor floating. */
    private static boolean opaque(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean opaque = !a.getBoolean(0, false) && !a.getBoolean(1, false);
        a.recycle();
        return opaque;
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Starts, in the order asked, every activity the app has asked for since the last call; returns
     * the last. One asked for with startActivityForResult hands its result, when it finishes, to the
     * activity on top when it was asked (Robolectric keeps the request code, not the asker).
     */
    public Activity follow() {
        ShadowApplication shadow = Shadows.shadowOf(app);
        List<Intent> asked = new ArrayList<>();
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null) {
            asked.add(0, next);
        }
        ActivityController<? extends Activity> asker = null;
        for (ActivityController<? extends Activity> c : started) {
            if (!finishing(c)) asker = c;
        }
        Activity last = null;
        for (Intent intent : asked) {
            if (intent.getComponent() == null) continue;
            asking = asker != null && requestCode(intent) >= 0 ? new Asked(asker, intent) : null;
            try {
                last = start(intent);
            } finally {
                asking = null;
            }
        }
        return last;
    }

    /** The request code the app gave when it asked for this intent; -1 for startActivity. */
    private static int requestCode(Intent intent) {
        try {
            Object instrumentation = Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Method find = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            find.setAccessible(true);
            Object found = find.invoke(instrumentation, intent);
            Field code = found.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(found);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** Runs the main looper, its clock moving on as real time has since the last call, and the system's part after it. */
    public static synchronized void idle() {
        long now = System.currentTimeMillis();
        long elapsed = lastIdle == 0 ? 0 : Math.min(now - lastIdle, 1000);
        lastIdle = now;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        while (current != null && current.app == RuntimeEnvironment.getApplication() && current.system()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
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
