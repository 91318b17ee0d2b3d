package com.calmevel.kouqiang.moretype.link;

import com.calmevel.kouqiang.moretype.more.MoreViewType;

import java.util.HashMap;
import java.util.Map;

/**
 * View types shared by every list (Division, Footer); a MoreAdapter uses them after
 * useGlobalViewType().
 */
public class GlobalLinkManager {

    private static final Map<Class<?>, MoreViewType<?, ?>> viewTypes = new HashMap<>();

    public static void register(Class<?> key, MoreViewType<?, ?> type) {
        viewTypes.put(key, type);
    }

    public static MoreViewType<?, ?> get(Class<?> key) {
        return viewTypes.get(key);
    }
}
