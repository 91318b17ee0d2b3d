/*
 * Translates error codes into localized messages and shows them as toasts. A static initializer
 * fills errorMap once, on first use of the class, from string resources read through the
 * application context, so MainApplication.getApp() must already return a usable context by then.
 * showError picks a message in priority order (no network, known code, generic network error) and
 * adds side effects for two codes. getErrorByCode performs the same lookup without any display or
 * network check.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.GetUserRolesRequest;
import com.calmevel.kouqiang.network.response.UserRolesResponse;

import java.util.HashMap;
import java.util.Map;

public class ErrorInfo {

    /**
     * Static initializers run in textual order, so this field is set before the static block below
     * reads it; placing the block above this line would leave context null during map filling.
     */
    public static Context context = MainApplication.getApp();
    /**
     * Keys mix uppercase client-side labels such as NETWORK_ERROR with lowercase server-style
     * codes; lookups are exact and case-sensitive.
     */
    public static Map<String, String> errorMap = new HashMap<>();

    static {
        errorMap.put("PARSER_ERROR", context.getString(R.string.parser_error));
        errorMap.put("NO_RESPONSE", context.getString(R.string.no_response));
        errorMap.put("NETWORK_ERROR", context.getString(R.string.error_internal));
        errorMap.put("NO_NETWORK_ERROR", context.getString(R.string.no_error_internal));

        errorMap.put("not_yet_verified_phone_number", context.getString(R.string.not_yet_verified_phone_number));
        errorMap.put("not_yet_verified_code", context.getString(R.string.not_yet_verified_code));

        errorMap.put("already_registered", context.getString(R.string.already_registered));
        errorMap.put("username_already_used", context.getString(R.string.username_already_used));
        errorMap.put("already_used", context.getString(R.string.already_used));
        errorMap.put("username_too_short", context.getString(R.string.username_too_short));
        errorMap.put("username_blank", context.getString(R.string.username_blank));
        errorMap.put("username_too_long", context.getString(R.string.username_too_long));
        errorMap.put("username_invalid", context.getString(R.string.username_invalid));
        errorMap.put("invalid_phone_number", context.getString(R.string.invalid_phone_number));
        errorMap.put("unbound_account", context.getString(R.string.unbound_account));
        errorMap.put("wrong_phone_number", context.getString(R.string.wrong_phone_number));

        errorMap.put("wrong_password", context.getString(R.string.wrong_password));
        errorMap.put("wrong_current_password", context.getString(R.string.wrong_current_password));
        errorMap.put("not_support_password", context.getString(R.string.not_support_password));


        errorMap.put("not_support_phone_number", context.getString(R.string.not_support_phone_number));
        errorMap.put("already_bound", context.getString(R.string.already_bound));
        errorMap.put("unbound", context.getString(R.string.unbound));
        errorMap.put("no_other_login_methods", context.getString(R.string.no_other_login_methods));


        errorMap.put("invalid_username", context.getString(R.string.invalid_username));
        errorMap.put("invalid_bio", context.getString(R.string.invalid_bio));
        errorMap.put("invalid_end_time", context.getString(R.string.invalid_end_time));

        errorMap.put("permission_denied", context.getString(R.string.permission_denied));
        errorMap.put("not_found", context.getString(R.string.not_found));
        errorMap.put("not_found_board", context.getString(R.string.not_found_board));
        errorMap.put("not_found_new_board", context.getString(R.string.not_found_new_board));
        errorMap.put("not_found_user", context.getString(R.string.not_found_user));
        errorMap.put("topic_author_permission_denied", context.getString(R.string.topic_author_permission_denied));
        errorMap.put("not_found_topic", context.getString(R.string.not_found_topic));
        errorMap.put("user_was_banned", context.getString(R.string.user_was_banned));
        errorMap.put("channel_not_found", context.getString(R.string.channel_not_found));

        errorMap.put("no_text", context.getString(R.string.no_text));
        errorMap.put("text_too_long", context.getString(R.string.text_too_long));
        errorMap.put("not_found_reply", context.getString(R.string.not_found_reply));

        errorMap.put("no_text_reason", context.getString(R.string.no_text_reason));
        errorMap.put("text_reason_too_long", context.getString(R.string.text_reason_too_long));
        errorMap.put("not_found_reportable", context.getString(R.string.not_found_reportable));
        errorMap.put("not_found_special_topic", context.getString(R.string.not_found_special_topic));

        errorMap.put("already_favorited", context.getString(R.string.already_favorited));
        errorMap.put("not_yet_favorited", context.getString(R.string.not_yet_favorited));
        errorMap.put("already_exists", context.getString(R.string.already_exists));
        errorMap.put("no_attachment_url", context.getString(R.string.no_attachment_url));
        errorMap.put("invalid_attachment", context.getString(R.string.invalid_attachment));
        errorMap.put("invalid_location", context.getString(R.string.invalid_location));
        errorMap.put("topic_was_closed", context.getString(R.string.topic_was_closed));


        // Several keys map to resources with different names, for example unauthorized to no_login
        // and rate_limit_exceeded to server_request_null, so check the resource text rather than
        // the key.
        errorMap.put("unauthorized", context.getString(R.string.no_login));
        errorMap.put("rate_limit_exceeded", context.getString(R.string.server_request_null));
        errorMap.put("invalid_param", context.getString(R.string.invalid_param));
        errorMap.put("invalid", context.getString(R.string.invalid));
        errorMap.put("not_enabled", context.getString(R.string.not_enabled));

        errorMap.put("invalid_invitation_code", context.getString(R.string.invalid_invitation_code));
        errorMap.put("invitation_code_used", context.getString(R.string.invitation_code_used));
        errorMap.put("cannot_banned", context.getString(R.string.cannot_banned));
        errorMap.put("user_was_blocked", context.getString(R.string.user_was_blocked));
    }

    public static void showError(String code) {
        // code must be non-null because equals is called on it. The role refresh starts before the
        // network check, so it is requested even when the device is offline.
        if (code.equals("permission_denied")) {
            getUserRole();
        }
        // Connectivity is checked first. A known code such as wrong_password still shows the
        // no-network message if the device is offline at display time.
        if (!SystemUtils.isNetworkAvailable(context)) {
            ToastUtil.show(errorMap.get("NO_NETWORK_ERROR"));
        } else if (errorMap.containsKey(code)) {
            // For unauthorized, the register flow is started and the toast is still shown
            // afterwards.
            if ("unauthorized".equals(code)) {
                UnLoginUtils.startRegister(null);
            }
            ToastUtil.show(errorMap.get(code));
        } else {
            // Any unrecognized code, for example "foo", falls back to the NETWORK_ERROR message.
            ToastUtil.show(errorMap.get("NETWORK_ERROR"));
        }
    }

    /***
     * 返回codeInfo
     */
    public static String getErrorByCode(String code) {
        String codeInfo = "";
        // HashMap accepts a null key here, so getErrorByCode(null) returns the NETWORK_ERROR
        // message, whereas showError(null) throws. Every code therefore yields a message from the
        // map.
        if (errorMap.containsKey(code)) {
            codeInfo = errorMap.get(code);
        } else {
            codeInfo = errorMap.get("NETWORK_ERROR");
        }
        return codeInfo;
    }


    private static void getUserRole() {
        GetUserRolesRequest request = new GetUserRolesRequest();
        // A fixed task id "user_roles" is used for every refresh.
        new RequestLogic.Builder().setTaskId("user_roles").setRequest(request).setListener(new KoalaTaskListener<UserRolesResponse>() {
            @Override
            protected void onResponse(UserRolesResponse result) {
                // Roles are saved only when respCode is 0; any other response leaves the stored
                // roles unchanged.
                if (result.respCode == 0) {
                    PreferencesStore.getInstance().saveUserRoles(result);
                }
            }
        }).build().execute();
    }
}
