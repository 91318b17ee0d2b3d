package com.calmevel.kouqiang.utils.eventbus;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * 订阅者：handleMessage 在主线程执行。
 * The event type is T of the anonymous subclass. A subscription declared in an Activity or
 * Fragment follows that UI class (Mode.standard); any other one is global (Mode.singleTask).
 */
public abstract class Subscription<T extends IEvent> {

    final Class<?> eventType;
    private final Object owner;

    public Subscription() {
        eventType = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Object outer = null;
        try {
            Field field = getClass().getDeclaredField("this$0");
            field.setAccessible(true);
            outer = field.get(this);
        } catch (Exception e) {
            // Declared in a static context: global.
        }
        owner = outer;
    }

    public abstract void handleMessage(T event);

    /**
     * False once the owning screen is finishing or destroyed (for a Fragment: detached, or its
     * Activity is).
     */
    boolean isAlive() {
        Activity activity = owner instanceof Activity ? (Activity) owner
                : owner instanceof Fragment ? ((Fragment) owner).getActivity() : null;
        if (activity == null)
            return !(owner instanceof Fragment);
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
