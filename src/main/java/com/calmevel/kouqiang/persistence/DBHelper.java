/*
 * Creates and migrates the app's SQLite database file through SQLiteOpenHelper, using the table
 * and column names the Database classes expose so that the schema and their queries stay in step.
 * Android calls onCreate when the file does not exist yet, and onUpgrade when the stored version
 * is below DATABASE_VERSION. DBOperate creates the helper and opens the database lazily through
 * it.
 */
package com.calmevel.kouqiang.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmevel.kouqiang.MainApplication;

class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "morespace.db";
    /**
     * Raising this number makes Android call onUpgrade on existing installs, so each step needs a
     * matching case there; fresh installs go straight to onCreate.
     */
    private static final int DATABASE_VERSION = 6;

    DBHelper() {
        // Built from the application context, with a null cursor factory so that the default one
        // is used.
        super(MainApplication.getApp(), DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Makes all five tables at once, and IF NOT EXISTS keeps a repeat call harmless. The message
     * ts column is declared double, which gives it REAL affinity in SQLite, so its ORDER BY and <
     * comparisons are numeric; the conversation ts column is declared TEXT.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建话题草稿表
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "draft" + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id" + " TEXT, "
                + "draft_id" + " TEXT, "
                + "content" + " TEXT"
                + ")");
        //创建会话记录表
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + ConversationDatabase.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ConversationDatabase.COLUMN_CONVERSATION + " TEXT, "
                + ConversationDatabase.COLUMN_CHANNEL + " TEXT, "
                + ConversationDatabase.COLUMN_TS + " TEXT, "
                + ConversationDatabase.COLUMN_USER_ID + " TEXT"
                + ") ");
        //创建@谁表
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + AtUserDatabase.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AtUserDatabase.COLUMN_USER_ID + " TEXT, "
                + AtUserDatabase.COLUMN_USER_NAME + " TEXT"
                + ") ");
        //创建消息表
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + MessageDatabase.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MessageDatabase.COLUMN_MESSAGE + " varchar, "
                + MessageDatabase.COLUMN_MESSAGE_ID + " varchar, "
                + MessageDatabase.COLUMN_TS + " double, "
                + MessageDatabase.COLUMN_CHANNEL + " varchar, "
                + MessageDatabase.COLUMN_USER_ID + " varchar"
                + ") ");
        //创建话题已读表
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "topic_read" + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "topic_id" + " TEXT" + ") ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){
            // Each case brings one old version up to the current schema. For example, a database
            // at version 4 adds message_id to message and then falls through into case 5 to create
            // topic_read.
            switch (oldVersion){
                case 1:
                // Versions 1 and 2 get the channel and ts columns on conversation, message_id on
                // message, and the topic_read table.
                case 2:
                    //用户channel添加时间戳版本
                    db.execSQL("ALTER TABLE " + ConversationDatabase.TABLE_NAME + " add " + ConversationDatabase.COLUMN_CHANNEL + " TEXT");
                    db.execSQL("ALTER TABLE " + ConversationDatabase.TABLE_NAME + " add " + ConversationDatabase.COLUMN_TS + " TEXT");
                    db.execSQL("ALTER TABLE " + MessageDatabase.TABLE_NAME + " add " + MessageDatabase.COLUMN_MESSAGE_ID + " TEXT");
                    db.execSQL("CREATE TABLE IF NOT EXISTS "
                            + "topic_read" + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "topic_id" + " TEXT" + ") ");
                    break;
                // Version 3 already has channel, so only ts, message_id and topic_read are added.
                case 3:
                    db.execSQL("ALTER TABLE " + ConversationDatabase.TABLE_NAME + " add " + ConversationDatabase.COLUMN_TS + " TEXT");
                    db.execSQL("ALTER TABLE " + MessageDatabase.TABLE_NAME + " add " + MessageDatabase.COLUMN_MESSAGE_ID + " TEXT");
                    db.execSQL("CREATE TABLE IF NOT EXISTS "
                            + "topic_read" + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "topic_id" + " TEXT" + ") ");
                    break;
                // With no break, execution continues into case 5, so the topic_read table is
                // created as well.
                case 4:
                    //新增Message字段版本
                    db.execSQL("ALTER TABLE " + MessageDatabase.TABLE_NAME + " add " + MessageDatabase.COLUMN_MESSAGE_ID + " TEXT");
                case 5:
                    //新增话题读表版本
                    db.execSQL("CREATE TABLE IF NOT EXISTS "
                            + "topic_read" + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "topic_id" + " TEXT" + ") ");
                    break;
                // Version 6 is current, so nothing changes.
                case 6:
                default:
                    break;
            }
        }
    }
}
