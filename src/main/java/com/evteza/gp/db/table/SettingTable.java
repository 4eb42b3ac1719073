/*
 * A SQLite store for settings, with one row per (group, key) pair; the pair is the primary key.
 * getAll loads every non-null value into the caller's map under group + "_" + key. update reports
 * whether a row for the pair existed. add inserts a new row and returns false when the insert
 * fails, as it does for a pair that is already present.
 */
package com.evteza.gp.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * The settings table: one (group, key, value) row a setting. Settings reads them all into memory
 * under group + "_" + key and writes each change through.
 */
public class SettingTable extends SQLiteOpenHelper {

    private static final String DB_NAME = "settings.db";
    private static final String TABLE = "setting";

    public SettingTable(Context context) {
        // The schema is version 1 and onUpgrade is empty, so raising the version leaves the
        // existing table as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (grp TEXT NOT NULL, skey TEXT NOT NULL, value TEXT, PRIMARY KEY (grp, skey))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void getAll(Map<String, String> map) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"grp", "skey", "value"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Rows with a NULL value are skipped, so those settings read as absent.
                if (!c.isNull(2)) {
                    // Example: group "app" with key "lang" lands in the map as "app_lang".
                    map.put(c.getString(0) + "_" + c.getString(1), c.getString(2));
                }
            }
        }
    }

    /** True only when a row for group and key was there. */
    public boolean update(String group, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // update() returns the number of changed rows; zero means no row for that group and key.
        return getWritableDatabase().update(TABLE, values, "grp = ? AND skey = ?", new String[]{group, key}) > 0;
    }

    public boolean add(String group, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("grp", group);
        values.put("skey", key);
        values.put("value", value);
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }
}
