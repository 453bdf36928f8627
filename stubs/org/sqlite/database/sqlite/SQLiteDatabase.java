/*
 * Stand-in for sqlite.org's Android SQLite bindings (org.sqlite.database.sqlite), which no
 * registry serves and whose native library is built for Android only. It hands the SQL to the
 * served org.xerial:sqlite-jdbc, which has FTS5 (Robolectric's own SQLite has none).
 * Only the members that the app calls. Query results are read whole into a MatrixCursor.
 * close() closes the connection; the next call on the same database opens it again, so a page
 * that closes the shared database does not cut off the search table being built beside it.
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;

import org.sqlite.SQLiteDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class SQLiteDatabase {

    public interface CursorFactory { }

    private final String path;
    private Connection connection;

    SQLiteDatabase(String path) {
        this.path = path;
    }

    private Connection connection() throws java.sql.SQLException {
        if (connection == null) {
            SQLiteDataSource source = new SQLiteDataSource();
            source.setUrl("jdbc:sqlite:" + path);
            connection = source.getConnection();
        }
        return connection;
    }

    public synchronized void execSQL(String sql) {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData meta = rows.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                while (rows.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rows.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table + (whereClause == null ? "" : " WHERE " + whereClause);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; whereArgs != null && i < whereArgs.length; i++) {
                statement.setString(i + 1, whereArgs[i]);
            }
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public synchronized void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            connection = null;
        }
    }
}
