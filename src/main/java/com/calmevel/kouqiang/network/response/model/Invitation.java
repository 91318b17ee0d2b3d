/*
 * Records one invitation code with its creation time, its invitee and its use time, as strings.
 */
package com.calmevel.kouqiang.network.response.model;

public class Invitation {
    public String id;
    public String code;
    public String created_ts;
    public User invitee;
    public String used_ts;
}
