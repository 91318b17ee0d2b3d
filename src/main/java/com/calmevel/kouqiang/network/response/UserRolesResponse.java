/*
 * Permission set: a ban_user flag plus one string list per topic or reply action, including
 * own-content and close or open variants.
 */
package com.calmevel.kouqiang.network.response;

import java.util.ArrayList;
import java.util.List;

public class UserRolesResponse extends BaseResponse{
    public boolean ban_user;
    /**
     * Each list starts empty, so a contains check on a new instance returns false instead of
     * throwing; ban_user defaults to false.
     */
    public List<String> read_topic = new ArrayList<>();
    public List<String> move_topic = new ArrayList<>();
    public List<String> create_topic = new ArrayList<>();
    public List<String> update_topic = new ArrayList<>();
    public List<String> destroy_topic = new ArrayList<>();
    public List<String> read_reply = new ArrayList<>();
    public List<String> create_reply = new ArrayList<>();
    public List<String> update_reply = new ArrayList<>();
    public List<String> destroy_reply = new ArrayList<>();
    public List<String> update_own_topic = new ArrayList<>();
    public List<String> destroy_own_topic = new ArrayList<>();
    public List<String> update_own_reply = new ArrayList<>();
    public List<String> destroy_own_reply = new ArrayList<>();
    public List<String> close_topic = new ArrayList<>();
    public List<String> open_topic = new ArrayList<>();

}
