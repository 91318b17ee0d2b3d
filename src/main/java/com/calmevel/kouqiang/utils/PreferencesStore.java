/*
 * Keeps the signed-in user's data in the app's default SharedPreferences, storing objects as JSON
 * through KoalaGson. The user, token, roles and the two STSResponse values are also cached in
 * memory after their first read or save. The single instance is created lazily by getInstance and
 * takes its context from MainApplication, so the application must already be set up. saveSession
 * stores the user and token, then connects WebSocketClient and posts SessionEvent(true).
 * clearSession undoes this by dropping the caches and stored keys, disconnecting and posting
 * SessionEvent(false); getDeviceId keeps one generated id that clearSession does not remove.
 */
package com.calmevel.kouqiang.utils;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.im.WebSocketClient;
import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.network.response.STSResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.UserRolesResponse;
import com.calmevel.kouqiang.network.response.model.BoardRead;
import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.ui.fragment.me.UpdateUserInfoEvent;
import com.calmevel.kouqiang.ui.function.login.SessionEvent;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

import java.util.UUID;

public class PreferencesStore {

    /**
     * Keys under which each value is stored; clearSession removes every one of them except
     * DEVICE_ID.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String USER_TOKEN = "user_token";
    private static final String USER = "user";
    private static final String STS_TOPIC_RESPONSE = "sts_topic_response";
    private static final String USER_PERMISSIONS = "user_permissions";
    private static final String IS_DISTURB = "is_disturb";
    private static final String NOTIFY_TS = "notify_ts";
    private static final String TOPIC_TS = "topic_ts";
    private static final String STS_MESSAGE_RESPONSE = "sts_message_response";
    private static final String MY_APP_URL = "my_app_url";
    private static final String BOARD_SIZE = "board_size";
    private static final String BOARD_READ = "board_read";
    private static PreferencesStore mInstance = null;
    public static final boolean FONT = false;
    private Typeface typeface;
    private Typeface typefaceBold;
    /**
     * The outer null test skips locking once the instance exists, and the inner test stops two
     * threads that both passed the outer test from each building an instance.
     */
    public static PreferencesStore getInstance() {
        if (mInstance == null) {
            synchronized (PreferencesStore.class) {
                if (mInstance == null) {
                    mInstance = new PreferencesStore();
                }
            }
        }
        return mInstance;
    }

    private PreferencesStore() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getApp().getApplicationContext());
    }

    private final SharedPreferences mSharedPreferences;
    /**
     * In-memory copies filled by the save methods or lazily by the getters. Once set, getters
     * return them without reading preferences again, so clearSession must reset them for removed
     * data to disappear.
     */
    private SessionResponse user;
    private Token token;
    private UserRolesResponse roles;
    private STSResponse messageResponse;
    private STSResponse topicResponse;

    /**
     * The session must not be null, since its access_token is read at once. The fields are set
     * before the synchronous commit, so they hold the new session even if the write fails. The
     * socket connect and the login event happen only after a successful commit, and the result
     * tells the caller which case occurred.
     */
    public boolean saveSession(SessionResponse session) {
        this.user = session;
        this.token = session.access_token;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER, KoalaGson.toJson(user));
        editor.putString(USER_TOKEN, KoalaGson.toJson(token));
        boolean isSuccess = editor.commit();
        if (isSuccess) {
            WebSocketClient.getInstance().connect();
            EventBus.getDefault().post(new SessionEvent(true));
        }
        return isSuccess;
    }

    /**
     * Unlike getUserInfo, this copies the cached token into the returned user's access_token, so a
     * missing stored token leaves that field null. With no stored profile it returns a fresh empty
     * SessionResponse rather than null.
     */
    public SessionResponse getSessionResponse() {
        if (user == null) {
            String profile = mSharedPreferences.getString(USER, "");
            if (StringUtils.isEmpty(profile)) {
                user = new SessionResponse();
            } else {
                user = KoalaGson.fromJson(SessionResponse.class, profile);
            }
        }
        if (token == null) {
            String tokenStr = mSharedPreferences.getString(USER_TOKEN, "");
            if (StringUtils.isEmpty(tokenStr)) {
                token = null;
            } else {
                token = KoalaGson.fromJson(Token.class, tokenStr);
            }
        }
        user.access_token = token;
        return user;
    }

    /**
     * Overwrites only the profile; the token cache and USER_TOKEN are left as they are, and
     * UpdateUserInfoEvent is posted only after a successful commit.
     */
    public boolean saveUserInfo(SessionResponse userInfo) {
        this.user = userInfo;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER, KoalaGson.toJson(user));
        boolean isSuccess = editor.commit();
        if (isSuccess) {
            EventBus.getDefault().post(new UpdateUserInfoEvent());
        }
        return isSuccess;
    }

    /**
     * Returns null without caching anything when no token is stored, so saveBoardRead can use it
     * as a signed-in check.
     */
    public Token getSession() {
        if (token == null) {
            String tokenStr = mSharedPreferences.getString(USER_TOKEN, "");
            if (StringUtils.isEmpty(tokenStr)) {
                return null;
            }
            token = KoalaGson.fromJson(Token.class, tokenStr);
        }
        return token;
    }

    public SessionResponse getUserInfo() {
        if (user == null) {
            String profile = mSharedPreferences.getString(USER, "");
            if (StringUtils.isEmpty(profile)) {
                user = new SessionResponse();
            } else {
                user = KoalaGson.fromJson(SessionResponse.class, profile);
            }
        }
        return user;
    }

    /**
     * Caches are cleared first so later getters fall back to preferences, which no longer hold
     * these keys. apply writes to disk in the background, but the removals are visible at once to
     * reads through this SharedPreferences object.
     */
    public void clearSession() {
        user = null;
        token = null;
        roles = null;
        messageResponse = null;
        topicResponse = null;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(USER);
        editor.remove(USER_TOKEN);
        editor.remove(USER_PERMISSIONS);
        editor.remove(IS_DISTURB);
        editor.remove(STS_MESSAGE_RESPONSE);
        editor.remove(STS_TOPIC_RESPONSE);
        editor.remove(MY_APP_URL);
        editor.remove(NOTIFY_TS);
        editor.remove(TOPIC_TS);
        editor.remove(BOARD_SIZE);
        editor.remove(BOARD_READ);
        editor.apply();
        WebSocketClient.getInstance().disconnect();
        EventBus.getDefault().post(new SessionEvent(false));
    }

    public boolean saveUserRoles(UserRolesResponse rolesResponse) {
        this.roles = rolesResponse;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_PERMISSIONS, KoalaGson.toJson(roles));
        return editor.commit();
    }

    /**
     * With nothing stored, an empty UserRolesResponse is cached and returned, never null.
     */
    public UserRolesResponse getUserRoles() {
        if (roles == null) {
            String permissions = mSharedPreferences.getString(USER_PERMISSIONS, "");
            if (StringUtils.isEmpty(permissions)) {
                roles = new UserRolesResponse();
            } else {
                roles = KoalaGson.fromJson(UserRolesResponse.class, permissions);
            }
        }
        return roles;
    }

    public boolean saveIsDisturb(boolean isDisturb) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(IS_DISTURB, isDisturb);
        return editor.commit();
    }

    public boolean getIsDisturb() {
        return mSharedPreferences.getBoolean(IS_DISTURB, false);
    }

    /**
     * In hub mode nothing is put, yet commit still runs on the empty editor and its result is
     * returned; saveTopicTs behaves the same way.
     */
    public boolean saveNotifyTs(String notifyTs) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (!MainApplication.isHub) {
            editor.putString(NOTIFY_TS, notifyTs);
        }
        return editor.commit();
    }

    public String getNotifyTs() {
        if (!MainApplication.isHub) {
            return mSharedPreferences.getString(NOTIFY_TS, null);
        }else {
            return null;
        }
    }

    public boolean saveTopicTs(String topicTs) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (!MainApplication.isHub) {
            editor.putString(TOPIC_TS, topicTs);
        }
        return editor.commit();
    }

    public String getTopicTs() {
        if (!MainApplication.isHub) {
            // The default here is "0", while getNotifyTs() defaults to null. In hub mode both
            // return null.
            return mSharedPreferences.getString(TOPIC_TS, "0");
        }else {
            return null;
        }
    }

    public boolean saveMyAppUrl(String url) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MY_APP_URL, url);
        return editor.commit();
    }

    public String getMyAppUrl() {
        return mSharedPreferences.getString(MY_APP_URL, null);
    }

    public boolean saveBoardSize(int size) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(BOARD_SIZE, size);
        return editor.commit();
    }

    public int getBoardSize() {
        return mSharedPreferences.getInt(BOARD_SIZE, 0);
    }

    /**
     * Without a stored token nothing is written and true is returned, so board read state is kept
     * only while signed in.
     */
    public boolean saveBoardRead(BoardRead boardRead) {
        if (getSession() == null) return true;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(BOARD_READ, KoalaGson.toJson(boardRead));
        return editor.commit();
    }

    /**
     * Not cached: each call parses the stored JSON again, and it passes an empty string when no
     * value is stored.
     */
    public BoardRead getBoardRead() {
        String boardRead = mSharedPreferences.getString(BOARD_READ, "");
        return KoalaGson.fromJson(BoardRead.class, boardRead);
    }

    public boolean saveMessageSTSResponse(STSResponse sts_response) {
        this.messageResponse = sts_response;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(STS_MESSAGE_RESPONSE, KoalaGson.toJson(messageResponse));
        return editor.commit();
    }

    public boolean saveTopicSTSResponse(STSResponse sts_response) {
        this.topicResponse = sts_response;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(STS_TOPIC_RESPONSE, KoalaGson.toJson(topicResponse));
        return editor.commit();
    }

    /**
     * A missing stored value leaves the cache null, so every call reads preferences again until a
     * response is saved; getTopicSTSResponse works the same way.
     */
    public STSResponse getMessageSTSResponse() {
        if (messageResponse == null) {
            String sts_response = mSharedPreferences.getString(STS_MESSAGE_RESPONSE, "");
            if (StringUtils.isEmpty(sts_response)) {
                messageResponse = null;
            } else {
                messageResponse = KoalaGson.fromJson(STSResponse.class, sts_response);
            }
        }
        return messageResponse;
    }

    public STSResponse getTopicSTSResponse() {
        if (topicResponse == null) {
            String sts_response = mSharedPreferences.getString(STS_TOPIC_RESPONSE, "");
            if (StringUtils.isEmpty(sts_response)) {
                topicResponse = null;
            } else {
                topicResponse = KoalaGson.fromJson(STSResponse.class, sts_response);
            }
        }
        return topicResponse;
    }


    /**
     * 根据bold参数设置字体效果
     */
    public void setTrueType(TextView name, boolean bold) {
        // A null family makes the TextView fall back to the default typeface in the requested
        // style.
        if (bold) {
            name.setTypeface(null, Typeface.BOLD);
        } else {
            name.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Builds the id with elapsedRealtime as the high 64 bits and currentTimeMillis as the low 64
     * bits. It is then committed, so every later call returns the same string, including after
     * clearSession.
     */
    public String getDeviceId() {
        String deviceId = mSharedPreferences.getString(DEVICE_ID, "");
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = new UUID(SystemClock.elapsedRealtime(), System.currentTimeMillis()).toString();
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(DEVICE_ID, deviceId);
            editor.commit();
        }
        return deviceId;
    }
}
