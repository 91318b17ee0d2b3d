package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in SharedPreferences for later shares.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (token == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCESS_TOKEN, token.getToken()).apply();
    }

    /**
     * The stored token; its value is empty when none was written.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCESS_TOKEN, context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ACCESS_TOKEN, ""));
        return Oauth2AccessToken.parseAccessToken(bundle);
    }
}
