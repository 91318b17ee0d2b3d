/*
 * Describes a user; cloneSession copies id, username, avatar, bio and badges into a new
 * SessionResponse.
 */
package com.calmevel.kouqiang.network.response.model;

import com.calmevel.kouqiang.network.response.AvatarResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;

import java.io.Serializable;

public class User implements Serializable {

    public String id;
    public String username;
    public String avatar_url;
    public AvatarResponse avatar;
    public int badges;
    public String bio;

    /**
     * avatar_url is not copied, and the avatar object is shared rather than duplicated.
     */
    public SessionResponse cloneSession() {
        SessionResponse sr = new SessionResponse();
        sr.id = id;
        sr.username = username;
        sr.avatar = avatar;
        sr.bio = bio;
        sr.badges = badges;
        return sr;
    }
}
