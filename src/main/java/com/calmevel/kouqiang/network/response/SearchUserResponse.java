/*
 * User search results with a Meta; it re-declares Serializable, which BaseResponse already
 * implements.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.User;

import java.io.Serializable;
import java.util.List;

public class SearchUserResponse extends BaseResponse implements Serializable{

    public List<User> users;
    public Meta meta;
}
