/*
 * Stand-in for sqlite.org's Android SQLite bindings (org.sqlite.database.sqlite), which no
 * registry serves. See SQLiteDatabase.java. Only the members that the app calls: it opens the
 * named database in the app's database folder and calls onCreate while its user_version is 0,
 * onUpgrade while it is older than the helper's version.
 */
package org.sqlite.database.sqlite;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database == null) {
            File file = context.getDatabasePath(name);
            file.getParentFile().mkdirs();
            SQLiteDatabase db = new SQLiteDatabase(file.getPath());
            Cursor cursor = db.rawQuery("PRAGMA user_version", null);
            cursor.moveToFirst();
            int current = cursor.getInt(0);
            cursor.close();
            // A newer database opens unchanged here; the real helper calls onDowngrade, which
            // throws by default.
            if (current == 0) {
                onCreate(db);
                db.execSQL("PRAGMA user_version = " + version);
            } else if (current < version) {
                onUpgrade(db, current, version);
                db.execSQL("PRAGMA user_version = " + version);
            }
            database = db;
        }
        return database;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
