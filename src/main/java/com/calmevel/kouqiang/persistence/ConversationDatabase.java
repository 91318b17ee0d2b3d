/*
 * Persists conversations for the logged-in user as JSON rows keyed by user id and channel, with
 * the top message's ts kept in its own column for ordering. Each method first reads the current
 * user id from PreferencesStore and does nothing, or returns an empty result, when that id is
 * empty, so rows from different accounts stay apart. MessageDatabase drives most writes: it looks
 * a conversation up with getOneConversation and then calls either updateConversation or
 * addOneConversation. getAllConversation also recomputes the shared unReadCount total and posts
 * MessageComeEvent while it reads.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.kouqiang.controller.MessageComeEvent;
import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ConversationDatabase {
    static final String TABLE_NAME = "conversation";
    static final String COLUMN_CONVERSATION = "conversation_json";
    static final String COLUMN_USER_ID = "user_id";
    static final String COLUMN_CHANNEL = "channel";
    static final String COLUMN_TS = "ts";
    /**
     * Sum of unread_count over the rows read by the last getAllConversation call; it is reset
     * there and is not touched by the writers.
     */
    public static int unReadCount;
    /**
     * Newest top ts first; rows saved by addConversation have no ts, and because SQLite treats
     * NULL as smaller than any value, they come last.
     */
    private static final String QUERY_ALL_CONVERSATION = "select " + COLUMN_CONVERSATION + " , " + COLUMN_USER_ID
            + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?" + " order by " + COLUMN_TS + " desc";

    private static final String QUERY_ALL_CHANNEL = "select " + COLUMN_CHANNEL + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?";
    private static final String QUERY_TS_BY_CHANNEL = "select "
            + COLUMN_TS + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =?";
    private static final String QUERY_ONE_CONVERSATION_BY_CHANNEL = "select "
            + COLUMN_CONVERSATION + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =?";

    /**
     * get all channel
     */
    public static List<String> getAllChannel(){
        List<String> list = new ArrayList<>();
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_CHANNEL,
                    new String[]{PreferencesStore.getInstance().getUserInfo().id});
            while(cursor.moveToNext()){
                String channel = cursor.getString(0);
                list.add(channel);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * get conversation's ts by one channel
     */
    public static String getTsByChannel(String channel){
        // Null when no row matches or its ts is unset; if several rows share the channel, the last
        // one read wins. The stored number is read as a double, so its text reads back exactly.
        String ts = null;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().query(QUERY_TS_BY_CHANNEL,
                    new String[]{PreferencesStore.getInstance().getUserInfo().id,channel});
            while(cursor.moveToNext()){
                ts = cursor.isNull(0) ? null : String.valueOf(cursor.getDouble(0));
            }
            cursor.close();
        }
        return ts;
    }

    /**
     * get conversation by one channel
     */
    public static Conversation getOneConversation(String channel){
        Conversation conversation = null;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().query(QUERY_ONE_CONVERSATION_BY_CHANNEL,
                    new String[]{PreferencesStore.getInstance().getUserInfo().id,channel});
            while(cursor.moveToNext()){
                // If several rows share the channel, the one read last is returned; the result is
                // null when none matches.
                conversation = KoalaGson.fromJson(Conversation.class, cursor.getString(0));
            }
            cursor.close();
        }
        return conversation;
    }

    /**
     * add one conversation
     */
    public static void addOneConversation(Conversation conversation){
        // Nothing is stored without a logged-in user or a top message, since the ts column is
        // taken from top_message.
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)
                && conversation.top_message != null){
            // Read before the insert, because afterwards the new row would also match this
            // channel.
            String oldTs = ConversationDatabase.getTsByChannel(conversation.channel);
            // The unread count rises only when a row for this channel already exists with a
            // different top ts, compared as numbers since the column holds one; a first insert
            // keeps the count it arrived with.
            if(!StringUtils.isEmpty(oldTs) && Double.parseDouble(oldTs) != Double.parseDouble(conversation.top_message.ts)){
                conversation = addUnReadCount(conversation);
            }
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            ContentValues values = new ContentValues();
            values.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
            values.put(COLUMN_USER_ID, user_id);
            values.put(COLUMN_CHANNEL, conversation.channel);
            values.put(COLUMN_TS, Double.parseDouble(conversation.top_message.ts));
            // Always appends a row and never replaces one; MessageDatabase calls this only after
            // getOneConversation found nothing for the channel.
            DBOperate.getInstance().insert(TABLE_NAME, COLUMN_USER_ID, values);
            Logger.d("ConversationDatabase", "add one conversation! channel:" + conversation.channel);
        }
    }

    /**
     * add mine conversations to database
     * @param conversations conversations
     */
    public static void addConversation(List<Conversation> conversations) {
        // Bulk insert without a ts value and without the unread check that addOneConversation
        // does; each conversation becomes a new row.
        for(Conversation conversation : conversations) {
            if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
                String user_id = PreferencesStore.getInstance().getUserInfo().id;
                ContentValues values = new ContentValues();
                values.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
                values.put(COLUMN_USER_ID, user_id);
                values.put(COLUMN_CHANNEL, conversation.channel);
                DBOperate.getInstance().insert(TABLE_NAME, COLUMN_USER_ID, values);
            }
        }
    }

    /**
     * update conversation
     */
    public static void updateConversation(Conversation conversation){
        // Rewrites every row for this user and channel. top_message must be non-null and its ts
        // must be numeric text, or Double.parseDouble throws before anything is written.
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            ContentValues values = new ContentValues();
            values.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
            values.put(COLUMN_USER_ID, user_id);
            values.put(COLUMN_CHANNEL, conversation.channel);
            values.put(COLUMN_TS, Double.parseDouble(conversation.top_message.ts));
            DBOperate.getInstance().update(TABLE_NAME, values, COLUMN_USER_ID + " =? and "
                    + COLUMN_CHANNEL + " =?", new String[]
                    {PreferencesStore.getInstance().getUserInfo().id,conversation.channel});
        }
    }

    /**
     * get all conversations
     * @return conversations
     */
    public static List<Conversation> getAllConversation() {
        List<Conversation> list = new ArrayList<>();
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_CONVERSATION,
                    new String[]{PreferencesStore.getInstance().getUserInfo().id});
            // Reset before summing so that repeated loads do not add up the same rows twice.
            unReadCount = 0;
            while(cursor.moveToNext()){
                Conversation conversation = KoalaGson.fromJson(Conversation.class, cursor.getString(0));
                if(conversation!=null){
                    list.add(conversation);
                    unReadCount += conversation.unread_count;
                    // The event is posted inside the loop, once per row after the running total
                    // turns positive. For example, counts 0, 2, 1 post twice, after the second and
                    // third rows.
                    if(unReadCount>0){
                        EventBus.getDefault().post(new MessageComeEvent(false));
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * remove conversations
     */
    public static void removeConversation(){
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            // Deletes every conversation of the current user, leaving other accounts' rows in
            // place.
            DBOperate.getInstance().delete(TABLE_NAME, COLUMN_USER_ID + " =? ",
                    new String[]{PreferencesStore.getInstance().getUserInfo().id});
        }
    }

    /**
     * unread count add
     */
    public static Conversation addUnReadCount(Conversation conversation){
        // Only changes the object in memory; addOneConversation writes it afterwards.
        conversation.unread_count++;
        return conversation;
    }

    /**
     * unread count subtract
     */
    public static void subtractUnReadCount(Conversation conversation){
        // Clears the count and persists it right away through updateConversation, so the same
        // preconditions on top_message apply.
        conversation.unread_count = 0;
        updateConversation(conversation);
    }

    /**
     * is existent the one conversation
     */
    public static boolean isHasConversation(String channel){
        // Loads every channel of the current user and scans the list, so the result is false when
        // no user is logged in.
        return getAllChannel().contains(channel);
    }

    /**
     * compare User
     */
    public static boolean compareUser(User oldUser,User newUser){
        // True when the avatar URLs differ; both users and their avatars must be non-null.
        return !oldUser.avatar.url.equals(newUser.avatar.url);
    }

}
