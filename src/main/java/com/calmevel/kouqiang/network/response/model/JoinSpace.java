/*
 * Holds one request to join a Space: reason, state, creation time, the requesting user and the
 * Space question.
 */
package com.calmevel.kouqiang.network.response.model;

import java.io.Serializable;

/**
 * 申请加入
 */
public class JoinSpace implements Serializable {

    public String id;
    public String reason;
    public String state;
    public String created_ts;
    public User user;
    public Space.SpaceQuestion question;
}
