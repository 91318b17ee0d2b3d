/*
 * Holds a title, a rightInfo text and a gravity value set by the constructor; position stays 0
 * until a caller sets it.
 */
package com.calmevel.kouqiang.network.response.model;

public class UserListItem {
    public String title;
    public String rightInfo;
    public int position;
    public int gravity;

    public UserListItem(String title, int gravity, String rightInfo) {
        this.title = title;
        this.gravity = gravity;
        this.rightInfo = rightInfo;
    }

}
