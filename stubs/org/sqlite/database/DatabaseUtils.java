/*
 * Stand-in for sqlite.org's Android SQLite bindings (org.sqlite.database), which no registry
 * serves and whose native library is built for Android only. See sqlite/SQLiteDatabase.java.
 * Only the member that the app calls.
 */
package org.sqlite.database;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
