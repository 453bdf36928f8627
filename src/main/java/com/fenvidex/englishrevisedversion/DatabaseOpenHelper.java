package com.fenvidex.englishrevisedversion;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

// Opens the app's Bible database; the first time, it builds it from the bundled script in assets
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "erv.db";
    private static final String DATABASE_SCRIPT = "erv.sql";
    /**
     * Raising this number makes the helper call onUpgrade, which changes nothing.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Runs the script one statement at a time: each statement ends with ';' at the end of a line
    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(DATABASE_SCRIPT), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                statement.append(line).append('\n');
                // A ';' anywhere but the end of a line does not end the statement. A final
                // statement without a trailing ';' is never executed.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            // onCreate cannot throw IOException, so opening the database fails with this unchecked
            // exception instead.
            throw new IllegalStateException("Cannot read the bundled database " + DATABASE_SCRIPT, e);
        }
    }

    // Version 1 is the only version of the database: there is nothing to upgrade from
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
