/*
 * Holds one process-wide DBHelper behind a lazily built singleton and forwards insert, update,
 * delete and raw queries to it, asking the helper for the database on every call.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;

public class DBOperate {
    private DBHelper helper;
    private static DBOperate instance = null;
    private  DBOperate(){
        helper = new DBHelper();
    }
   public static DBOperate getInstance(){
        // Checked twice so that threads arriving together build only one instance inside the lock.
        if(instance == null){
            synchronized(DBOperate.class){
                if(instance == null){
                    instance = new DBOperate();
                }
            }
        }
        return instance;
   }
    public void insert(String table, String nullColumnHack, ContentValues values) {
        helper.getWritableDatabase().insert(table, nullColumnHack, values);
    }
    public void update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        helper.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
    }
    /**
     * The returned cursor stays open until the caller closes it.
     */
    public Cursor query(String sql, String[] whereArgs){
        return helper.getReadableDatabase().rawQuery(sql, whereArgs);
    }
    public void delete(String table, String whereClause, String[] whereArgs){
        helper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }
    /**
     * Closes the helper and drops the instance, so the next getInstance opens a new connection.
     */
    public void release(){
        helper.close();
        instance = null;
    }
}
