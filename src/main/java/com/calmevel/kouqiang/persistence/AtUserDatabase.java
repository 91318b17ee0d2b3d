/*
 * Keeps a local list of users as id and name pairs in the atUser table, read and written through
 * the shared DBOperate connection. addAtUser appends a row, getAllAtUser returns every row newest
 * first, and getOneAtUser looks one up by name. The table is not filtered by the logged-in user.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.kouqiang.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储@谁
 */
public class AtUserDatabase {
    /**
     * Rows are never updated; each addAtUser call appends one, and the auto-increment _id records
     * insertion order.
     */
    public static final String TABLE_NAME = "atUser";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_NAME = "user_name";

    /**
     * Both queries select user_id and then user_name, and the readers below depend on that order
     * because they read columns 0 and 1 by index.
     */
    public static final String QUERY_ALL_AT_USER = "select user_id,"
            + "user_name" + " from " + TABLE_NAME + " ORDER BY _id DESC" ;

    public static final String QUERY_ONE_AT_USER = "select user_id,"
            + "user_name" + " from " + TABLE_NAME + " where " + COLUMN_USER_NAME + " =? " + " ORDER BY _id DESC" ;

    /**
     * 获得所有@谁
     */
    public static List<User> getAllAtUser() {
        List<User> list = new ArrayList<>();
        Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_AT_USER, null);
        while (cursor.moveToNext()) {
            String user_id = cursor.getString(0);
            String user_name = cursor.getString(1);
            User user = new User();
            user.username = user_name;
            user.id = user_id;
            list.add(user);
        }
        cursor.close();
        return list;
    }

    /**
     * 获得一个@谁
     */
    public static User getOneAtUser(String userName) {
        Cursor cursor = DBOperate.getInstance().query(QUERY_ONE_AT_USER, new String[]{userName});
        // A new User is returned even when no row matches, so callers get a User with unset fields
        // rather than null.
        User user = new User();
        // Rows arrive newest first and each one overwrites the fields, so when a name was added
        // more than once, the oldest row's id is what remains.
        while (cursor.moveToNext()) {
            String user_id = cursor.getString(0);
            String user_name = cursor.getString(1);
            user.id = user_id;
            user.username = user_name;
        }
        cursor.close();
        return user;
    }

    public static void addAtUser(String user_id,String user_name){
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, user_id);
        values.put(COLUMN_USER_NAME, user_name);
        DBOperate.getInstance().insert(TABLE_NAME, COLUMN_USER_ID, values);
    }
}
