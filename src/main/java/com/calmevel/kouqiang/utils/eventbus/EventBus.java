package com.calmevel.kouqiang.utils.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 消息总线：按事件类型分发，在主线程执行。
 * Subscriptions are held weakly, so a screen that never unregisters is not kept alive by the bus,
 * and those of finished screens are dropped instead of fired.
 */
public class EventBus {

    private static EventBus defaultBus;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, Set<Subscription<?>>> subscriptions = new HashMap<>();

    public static synchronized EventBus getDefault() {
        if (defaultBus == null) {
            defaultBus = new EventBus();
        }
        return defaultBus;
    }

    /**
     * Registering the same subscription again changes nothing.
     */
    public synchronized void register(Subscription<?> subscription) {
        Set<Subscription<?>> set = subscriptions.get(subscription.eventType);
        if (set == null) {
            set = Collections.newSetFromMap(new WeakHashMap<Subscription<?>, Boolean>());
            subscriptions.put(subscription.eventType, set);
        }
        set.add(subscription);
    }

    public synchronized void unregister(Subscription<?> subscription) {
        Set<Subscription<?>> set = subscriptions.get(subscription.eventType);
        if (set != null) {
            set.remove(subscription);
        }
    }

    /**
     * Callable from any thread. On the main thread the handlers run at once, otherwise they are
     * posted to it.
     */
    public void post(final IEvent event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(IEvent event) {
        List<Subscription<?>> targets;
        synchronized (this) {
            Set<Subscription<?>> set = subscriptions.get(event.getClass());
            if (set == null) {
                return;
            }
            targets = new ArrayList<>(set);
        }
        for (Subscription subscription : targets) {
            if (subscription.isAlive()) {
                subscription.handleMessage(event);
            } else {
                unregister(subscription);
            }
        }
    }

    /**
     * Drops every subscription; getDefault() stays usable.
     */
    public synchronized void destroy() {
        subscriptions.clear();
    }
}
