/*
 * One request to join a space: applicant, state, the space's question, reason, and creation time
 * held as a string.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Space;
import com.calmevel.kouqiang.network.response.model.User;

/**
 * 申请加入圈子返回的数据
 */

public class JoinSpacePeopleResponse extends BaseResponse{
    public String id;
    public User user;
    public String state;// 申请状态
    public Space.SpaceQuestion question;
    public String reason;//理由
    public String created_ts;
}
