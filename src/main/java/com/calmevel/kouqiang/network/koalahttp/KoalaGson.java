package com.calmevel.kouqiang.network.koalahttp;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * The app's shared Gson. Fields of type Class (view type markers) are never written or read.
 */
public class KoalaGson {

    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaredClass() == Class.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null for bad JSON instead of throwing.
     */
    public static <T> T fromJson(Class<T> clazz, String json) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
