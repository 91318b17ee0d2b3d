/*
 * Keeps topic drafts as JSON rows in the "draft" table through DBOperate, each row keyed by the
 * logged-in user's id and a generated draft id. Every method first reads the user id from
 * PreferencesStore and does nothing when it is empty, returning an empty list, false or null.
 * addDraft creates the draft id and returns it. Callers must put that id into draft.draftId,
 * because updateDraft and removeDraft find the row by both user id and draft id.
 */
package com.calmevel.kouqiang.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import com.calmevel.kouqiang.network.koalahttp.KoalaGson;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SecurityMD5;
import com.calmevel.kouqiang.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TopicDatabase {
    public static final String TABLE_NAME = "draft";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_DRAFT_ID = "draft_id";
    public static final String COLUMN_CONTENT = "content";

    /**
     * Selects content first and draft_id second, and getAllDraft reads them by position 0 and 1,
     * so the column order here must stay as it is; descending _id puts the newest insert first.
     */
    public static final String QUERY_ALL_DRAFT = "select "
            + COLUMN_CONTENT + "," + COLUMN_DRAFT_ID + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =?  ORDER BY _id DESC";

    /**
     * Returns the current user's drafts, newest first, and skips any row for which
     * KoalaGson.fromJson returns null.
     */
    public static List<TopicDraft> getAllDraft() {
        List<TopicDraft> result = new ArrayList<>();
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance()
                    .query(QUERY_ALL_DRAFT, new String[]{
                            PreferencesStore.getInstance().getUserInfo().id});
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                String draftId = cursor.getString(1);
                TopicDraft draft = KoalaGson.fromJson(TopicDraft.class, json);
                if (draft != null) {
                    // addDraft serializes the draft before the generated id is put on it, so the
                    // id is taken from its own column rather than from the JSON.
                    draft.draftId = draftId;
                    result.add(draft);
                }
            }
        }

        return result;
    }

    /**
     * Runs the same per-user query as getAllDraft but only counts the rows: one or more rows give
     * true, and no rows or no logged-in user give false.
     */
    public static boolean isHasMore() {
        boolean result = false;
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance()
                    .query(QUERY_ALL_DRAFT, new String[]{
                            PreferencesStore.getInstance().getUserInfo().id});
            int count = cursor.getCount();
            if (count >= 1) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static String addDraft(TopicDraft draft) {
        String result = null;
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            // The id is the MD5 of a random UUID joined to the milliseconds since boot, so
            // separate calls get different ids; on the no-user path null is returned and nothing
            // is stored.
            result = SecurityMD5.ToMD5(UUID.randomUUID().toString() +
                    SystemClock.elapsedRealtime());
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, PreferencesStore.getInstance().getUserInfo().id);
            cv.put(COLUMN_DRAFT_ID, result);
            cv.put(COLUMN_CONTENT, KoalaGson.toJson(draft));
            DBOperate.getInstance().insert(TABLE_NAME, COLUMN_USER_ID, cv);
        }
        return result;
    }

    public static void updateDraft(TopicDraft draft) {
        // A draft with an empty draftId was never added, so it is ignored here instead of being
        // inserted; if no row matches both ids, the update changes nothing.
        if (!StringUtils.isEmpty(draft.draftId)
                && !StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, PreferencesStore.getInstance().getUserInfo().id);
            cv.put(COLUMN_DRAFT_ID, draft.draftId);
            cv.put(COLUMN_CONTENT, KoalaGson.toJson(draft));
            DBOperate.getInstance().update(TABLE_NAME, cv, COLUMN_USER_ID
                    + " =? and " + COLUMN_DRAFT_ID + " =?", new String[]{
                    PreferencesStore.getInstance().getUserInfo().id, draft.draftId});
        }
    }

    public static void removeDraft(String draftId) {
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            // Matching on the user id as well means an id that belongs to another user's draft
            // deletes nothing.
            DBOperate.getInstance().delete(TABLE_NAME, COLUMN_USER_ID
                    + " =? and " + COLUMN_DRAFT_ID + " =?", new String[]{
                    PreferencesStore.getInstance().getUserInfo().id, draftId});
        }
    }

}
