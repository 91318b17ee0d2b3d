/*
 * Hands out server addresses kept as string resources. Each getter looks its value up through the
 * application context on every call, and callers share the one instance.
 */
package com.calmevel.kouqiang.network;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

/**
 * Server addresses, read from the string resources in res/values/config.xml.
 */
public class NetworkConstants {

    private static final NetworkConstants instance = new NetworkConstants();

    public static NetworkConstants getInstance() {
        return instance;
    }

    /**
     * Base of the REST API; RequestLogic attaches the session token only to URLs that start with
     * this or with the hub host.
     */
    public String getHost() {
        return MainApplication.getApp().getString(R.string.api_host);
    }

    public String getHubHost() {
        return MainApplication.getApp().getString(R.string.hub_host);
    }

    public String getShareHost() {
        return MainApplication.getApp().getString(R.string.share_host);
    }

    public String getPrivacyUrl() {
        return MainApplication.getApp().getString(R.string.privacy_url);
    }
}
