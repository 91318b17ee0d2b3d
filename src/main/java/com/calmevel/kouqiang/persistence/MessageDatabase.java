/*
 * Stores chat messages per logged-in user as JSON rows with their channel, numeric ts and message
 * id, and keeps the conversation table in step as each message is saved. getAllMessage pages
 * through messages fifteen at a time, newest first, using a ts from the previous page as the next
 * boundary; it also marks each message as sent or received and decides whether to show its time.
 * addOneMessage skips the insert for ids already stored in the channel, then moves the
 * conversation's top message forward or creates the conversation through ConversationDatabase.
 * Each method reads the current user id from PreferencesStore and does nothing when it is empty.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.network.response.model.Conversation;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.utils.Logger;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MessageDatabase {
    static final String TABLE_NAME = "message";
    static final String COLUMN_MESSAGE_ID = "message_id";
    static final String COLUMN_MESSAGE = "message_json";
    static final String COLUMN_CHANNEL = "channel";
    static final String COLUMN_USER_ID = "user_id";
    static final String COLUMN_TS = "ts";
    /**
     * Ts of the last message that was given a time label. It carries over between pages so that
     * labels stay spaced across page boundaries, and starting at Double.MAX_VALUE makes the first
     * message of a fresh load always show its time.
     */
    private static double lastTime = Double.MAX_VALUE;
    /**
     * First-page query: limit 15 is the page size, newest ts first.
     */
    private static final String QUERY_ALL_MESSAGE_BY_CHANNEL = "select "
            + COLUMN_MESSAGE + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?" + " and " +
            COLUMN_CHANNEL + " =? order by " + COLUMN_TS + " desc limit 15";

    private static final String QUERY_ALL_MESSAGE_BY_CHANNEL_WITHOUT_LIMIT = "select "
            + COLUMN_MESSAGE + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?" + " and " +
            COLUMN_CHANNEL + " =? order by " + COLUMN_TS + " desc";

    private static final String QUERY_ALL_MESSAGE = " select "
            + COLUMN_MESSAGE + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? order by " + COLUMN_TS + " desc limit 15";

    private static final String QUERY_LAST_MESSAGE = " select "
            + COLUMN_TS + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?" + " and " +
            COLUMN_CHANNEL + " =? order by " + COLUMN_TS + " desc limit 1";

    private static final String QUERY_LAST_TS_WITH_ALL_MESSAGE = " select "
            + COLUMN_TS + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? order by " + COLUMN_TS + " desc limit 1";

    private static final String QUERY_ALL_MESSAGE_ID = "select " + COLUMN_MESSAGE_ID + " from " +
            TABLE_NAME + " where " + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + "=?";

    /**
     * Next-page queries keep only rows strictly older than the given ts. The ts is bound as a
     * string, and SQLite applies numeric affinity to it when comparing against the REAL ts column.
     */
    private static final String QUERY_MORE_MESSAGE = "select "
            + COLUMN_MESSAGE + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =?" + " and " +
            COLUMN_CHANNEL + "=? and " + COLUMN_TS + " < ? order by " + COLUMN_TS + " desc limit 15 ";

    private static final String QUERY_MORE_ALL_MESSAGE = "select "
            + COLUMN_MESSAGE + " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? and "
            + COLUMN_TS + " < ? order by " + COLUMN_TS + " desc limit 15 ";
  
    public static List<ConversationMessage> getAllMessage(String mChannel, String lastTS) {
        List<ConversationMessage> list = new ArrayList<>();
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            Cursor cursor;
            // No lastTS means a first page, so the label spacing starts over.
            if(lastTS == null){
                lastTime = Double.MAX_VALUE;
                if(mChannel == null){
                    cursor = DBOperate.getInstance().query(QUERY_ALL_MESSAGE, new String[]{user_id});
                }else{
                    cursor = DBOperate.getInstance().query(QUERY_ALL_MESSAGE_BY_CHANNEL,
                            new String[]{user_id,mChannel});
                }
            }else{
                if(mChannel == null){
                    cursor = DBOperate.getInstance().query(QUERY_MORE_ALL_MESSAGE, new String[]{user_id,lastTS});
                }else{
                    cursor = DBOperate.getInstance().query(QUERY_MORE_MESSAGE,
                            new String[]{user_id,mChannel,lastTS});
                }
            }
            while(cursor.moveToNext()){
                ConversationMessage message = KoalaGson.fromJson(ConversationMessage.class,
                                        cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE)));
                if(message != null){
                    // Messages whose sender is the current user are outgoing and all others are
                    // incoming; sender must be non-null.
                    if(message.sender.id.equals(user_id)){
                        message.setMessageType("out_message");
                    }else{
                        message.setMessageType("in_message");
                    }
                    //显示消息时间
                    if(lastTime - Double.valueOf(message.ts) > 1000 ){
                        lastTime = Double.valueOf(message.ts);
                        message.showTime = true;
                    }else{
                        message.showTime = false;
                    }
                    // The SQL already keeps only ts below lastTS; this repeats the check in Java
                    // on the parsed values.
                    if(lastTS != null){
                        if(Double.valueOf(message.ts) < Double.valueOf(lastTS)){
                            list.add(message);
                        }
                    }else{
                        list.add(message);
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    public static List<String> queryAllMessageId(String mChannel){
        List<String> list = new ArrayList<>();
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            Cursor cursor = null;
            // A null channel yields an empty list, since no query runs.
            if(mChannel != null){
                cursor = DBOperate.getInstance().query(QUERY_ALL_MESSAGE_ID, new String[]{user_id,mChannel});
            }
            while(cursor != null && cursor.moveToNext()){
                String id = cursor.getString(0);
                if(!StringUtils.isEmpty(id)) {
                    list.add(id);
                }
            }
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    public static double getLastMessageTs(String mChannel){
        Cursor cursor;
        // Stays 0 when the user has no message in the channel or no user is logged in.
        double last_ts = 0;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            cursor = DBOperate.getInstance().query(QUERY_LAST_MESSAGE, new String[]{user_id,mChannel});
            while(cursor.moveToNext()){
                last_ts = cursor.getDouble(0);
            }
            cursor.close();
        }
        return last_ts;
    }


    /**
     * Both writers lock the class, so a whole list is saved as one step with respect to other
     * addMessage or addOneMessage calls.
     */
    public static synchronized void addMessage(List<ConversationMessage> messageList) {
        for(ConversationMessage message : messageList){
            addOneMessage(message);
        }
    }

    public static synchronized void addOneMessage(ConversationMessage message){
        //更新消息和会话框信息
        ContentValues values;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            // A duplicate skips only the insert. The conversation update below still runs, and it
            // only has an effect if the message is newer than the stored top message.
            boolean repeat = isRepeat(message);
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            if(!repeat){
                values = new ContentValues();
                values.put(COLUMN_CHANNEL, message.channel);
                values.put(COLUMN_TS, Double.parseDouble(message.ts));
                values.put(COLUMN_USER_ID, user_id);
                values.put(COLUMN_MESSAGE_ID, message.id);
                values.put(COLUMN_MESSAGE, KoalaGson.toJson(message));
                DBOperate.getInstance().insert(TABLE_NAME, COLUMN_USER_ID, values);
            }
            Conversation tempConversation = ConversationDatabase.getOneConversation(message.channel);
            if(tempConversation != null){
                double nowTs = Double.parseDouble(message.ts);
                double oldTs = Double.parseDouble(tempConversation.top_message.ts);
                // Only a strictly newer message replaces the top message, bumps unread_count when
                // someone else sent it, and refreshes the partner when the sender's name or avatar
                // changed.
                if(nowTs > oldTs){
                    tempConversation.top_message = message;
                    if(!tempConversation.top_message.sender.id.equals(user_id)){
                        tempConversation.unread_count ++;
                        if(compareUser(tempConversation.partner, message.sender)){
                            tempConversation.partner = message.sender;
                        }
                    }
                    ConversationDatabase.updateConversation(tempConversation);
                }
            }else{
                // With no stored conversation yet, one is built from this message, starting at one
                // unread when someone else sent it. addOneConversation finds no earlier ts for the
                // channel, so it does not add to that count.
                Conversation tempConversationNew = new Conversation();
                tempConversationNew.channel = message.channel;
                tempConversationNew.top_message = message;
                if(!tempConversationNew.top_message.sender.id.equals(user_id)){
                    tempConversationNew.unread_count = 1;
                }
                tempConversationNew.partner = message.sender;
                tempConversationNew.read_ts = null;
                ConversationDatabase.addOneConversation(tempConversationNew);
            }
        }
    }

    /**
     * Like getLastMessageTs but across all channels of the user; returns 0 when there are none.
     */
    public static double queryLastTSWithAll(){
        Cursor cursor;
        double last_ts = 0;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            cursor = DBOperate.getInstance().query(QUERY_LAST_TS_WITH_ALL_MESSAGE, new String[]{user_id});
            while(cursor.moveToNext()){
                last_ts = cursor.getDouble(0);
            }
            cursor.close();
        }
        // BigDecimal with stripTrailingZeros and toPlainString gives the log a plain decimal
        // without exponent notation; the returned value is the raw double.
        BigDecimal bigDecimal = new BigDecimal(last_ts);
        String lastSt = bigDecimal.stripTrailingZeros().toPlainString();
        Logger.d("MessageDatabase", "last_ts_all" + lastSt);
        return last_ts;
    }

    /**
     * remove messages
     * @param mChannel remove channel
     */
    public static void removeMessage(String mChannel){
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            // The where clause matches on channel alone, so rows with that channel are removed for
            // every user id; the user id only decides whether the delete runs.
            DBOperate.getInstance().delete(TABLE_NAME, COLUMN_CHANNEL + " =? ", new String[]{mChannel});
        }
    }

    public static boolean isRepeat(ConversationMessage message){
        // Loads every stored id in the channel and scans the list, so a message with a null
        // channel never counts as repeated.
        return queryAllMessageId(message.channel).contains(message.id);
    }

    /**
     * 比较用户名和头像
     */
    private static boolean compareUser(User oldUser,User newUser){
        // True when the username or avatar URL differs; all of these fields must be non-null.
        return !(oldUser.username.equals(newUser.username) &&
                (oldUser.avatar.url.equals(newUser.avatar.url)));

    }
}
