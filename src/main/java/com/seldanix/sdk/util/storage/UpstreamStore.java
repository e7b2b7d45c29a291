/*
 * Keeps upstream messages as JSON text keyed by message id in the _upstream table of the shared
 * CollectionDb database, so a message can be found, reloaded or removed by id. Each getInstance
 * call gets a new wrapper over the same open database.
 */
package com.seldanix.sdk.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.seldanix.sdk.notification.JsonBundle;

/**
 * Sent upstream messages by id, until FCM acknowledges them.
 */
public final class UpstreamStore {
    private static final int KEPT = 100;
    private final SQLiteDatabase db;

    private UpstreamStore(Context context) {
        db = CollectionDb.open(context);
    }

    public static UpstreamStore getInstance(Context context) {
        return new UpstreamStore(context);
    }

    public void store(JsonBundle msg, String msgId) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("msg_json", msg.toString());
        // Storing an existing id overwrites it; SQLite's REPLACE deletes and reinserts the row, so
        // it gets a new rowid and counts as newest for trim.
        db.insertWithOnConflict("_upstream", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean contains(String msgId) {
        return DatabaseUtils.queryNumEntries(db, "_upstream", "msg_id = ?", new String[]{msgId}) > 0;
    }

    public JsonBundle load(String msgId) {
        Cursor cursor = db.query("_upstream", new String[]{"msg_json"}, "msg_id = ?", new String[]{msgId},
                null, null, null);
        try {
            // Returns null for an unknown id; the cast expects the stored text to parse to a
            // bundle.
            return cursor.moveToFirst() ? (JsonBundle) JsonBundle.parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public int delete(String msgId) {
        return db.delete("_upstream", "msg_id = ?", new String[]{msgId});
    }

    /**
     * Keeps the newest messages only.
     */
    public void trim() {
        // Keeps the KEPT rows with the highest rowids; with 130 rows, the 30 lowest-rowid rows are
        // deleted.
        db.execSQL("DELETE FROM _upstream WHERE rowid NOT IN (SELECT rowid FROM _upstream ORDER BY rowid DESC LIMIT ?)",
                new Object[]{KEPT});
    }
}
