/*
 * Stores collected items as JSON text rows tagged with a collection type in SQLite, and reads them
 * back grouped by type. One OpenHelper is kept in a static field and handed out by open, which
 * UpstreamStore also calls, so both tables live in one database file. Saving also keeps a running
 * byte total in the preferences.
 */
package com.seldanix.sdk.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.ObjectList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collected data kept until it is sent, one row an item.
 */
public final class CollectionDb {
    /**
     * Shared by every instance and by UpstreamStore; replaced only when a different application
     * context arrives.
     */
    private static OpenHelper helper;
    public final SQLiteDatabase db;
    private final Context context;

    public CollectionDb(Context context) {
        this.context = context;
        this.db = open(context);
    }

    static synchronized SQLiteDatabase open(Context context) {
        Context application = context.getApplicationContext();
        // Comparing application contexts rather than the caller's own context lets activities,
        // services and tasks share one helper.
        if (helper == null || helper.application != application) {
            if (helper != null) {
                helper.close();
            }
            helper = new OpenHelper(application);
        }
        // On first use getWritableDatabase runs onCreate, which creates both tables.
        return helper.getWritableDatabase();
    }

    public void saveList(ObjectList list, String type) {
        for (Object item : list) {
            // Bundles are stored as their JSON text and anything else through String.valueOf, so a
            // null item becomes the text "null".
            String json = item instanceof JsonBundle ? ((JsonBundle) item).toJson().toString() : String.valueOf(item);
            ContentValues values = new ContentValues();
            values.put("col_json", json);
            values.put("col_type", type);
            // insert returns -1 on failure, so the size total grows only for rows actually
            // written.
            if (db.insert("_collection_data", null, values) != -1L) {
                // getBytes uses the default charset, so the total counts encoded bytes, not
                // characters.
                addToTotalSize(json.getBytes().length);
            }
        }
    }

    public void addToTotalSize(int size) {
        Prefs prefs = Prefs.getInstance(context);
        prefs.putInt("_$_sch_total_size", prefs.getInt("_$_sch_total_size", 0) + size);
    }

    /**
     * The stored items by type, in the order they were saved.
     */
    public Map<String, ObjectList> loadAll() {
        Map<String, ObjectList> collections = new LinkedHashMap<>();
        // Ordering by rowid returns rows in insertion order, and the LinkedHashMap keeps types in
        // the order they first appear.
        Cursor cursor = db.query("_collection_data", new String[]{"col_json", "col_type"},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                ObjectList list = collections.get(cursor.getString(1));
                if (list == null) {
                    list = new ObjectList();
                    collections.put(cursor.getString(1), list);
                }
                // Stored text that parses to something other than a bundle, such as a plain string
                // saved from a list, is kept as the raw stored string.
                Object item = JsonBundle.parse(json);
                list.add(item instanceof JsonBundle ? item : json);
            }
        } finally {
            cursor.close();
        }
        return collections;
    }

    private static final class OpenHelper extends SQLiteOpenHelper {
        final Context application;

        OpenHelper(Context application) {
            super(application, "seldanix.db", null, 1);
            this.application = application;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created together, so UpstreamStore depends on this helper's schema.
            db.execSQL("CREATE TABLE _collection_data (col_json TEXT, col_type TEXT)");
            db.execSQL("CREATE TABLE _upstream (msg_id TEXT PRIMARY KEY, msg_json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
