// Stand-in for the Weibo SDK's Oauth2AccessToken (no registry serves the SDK).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Only three bundle keys are read, unlike the Weibo SDK, which also reads expires_in.
 */
public class Oauth2AccessToken {
    private String token;
    private String refreshToken;
    private String uid;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.token = bundle.getString("access_token", "");
        accessToken.refreshToken = bundle.getString("refresh_token", "");
        accessToken.uid = bundle.getString("uid", "");
        return accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUid() {
        return uid;
    }
}
