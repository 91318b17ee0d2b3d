/*
 * Records which topics have been opened, one row per topic id in the "topic_read" table, with no
 * user column. addTopicRead calls selectIsTopicRead first and inserts only on a miss, so opening
 * the same topic again leaves a single row.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.kouqiang.network.response.model.Topic;

public class TopicReadDatabase {

    public static final String TABLE_NAME = "topic_read";
    public static final String COLUMN_TOPIC_ID = "topic_id";
    public static final String QUERY_TOPIC_READ = "select *  from " + TABLE_NAME + " where "
            + COLUMN_TOPIC_ID + " =?";

    public static void addTopicRead(Topic topic) {
        if (!selectIsTopicRead(topic)) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_TOPIC_ID, topic.id);
            DBOperate.getInstance().insert(TABLE_NAME, COLUMN_TOPIC_ID, cv);
        }
    }

    /**
     * Counts the rows matching the topic id and closes the cursor before returning; any count
     * above zero means the topic is read.
     */
    public static boolean selectIsTopicRead(Topic topic) {
        boolean result;
        Cursor cursor = DBOperate.getInstance()
                .query(QUERY_TOPIC_READ, new String[]{topic.id});
        int count = cursor.getCount();
        cursor.close();
        if(count != 0){
            result = true;
        }else{
            result = false;
        }
        return result;
    }
}
