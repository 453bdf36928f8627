/*
 * Wraps one SQLite database of verses, book and chapter tables, and user-saved passages behind a
 * single shared object, and every other method reads or writes through the handle that open()
 * stores. Callers get the instance, call open() before any query, and close() when done. The
 * reader tables (books, chapters, vpl, daily) are only queried, apart from createFTSTable, which
 * rebuilds a full-text index over vpl that getAllMatches searches. The favorites, bookmarks,
 * history and notes tables share a row shape of chapter id, start verse, end verse and timestamp,
 * and each has matching insert, lookup, list and delete methods.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseAccess {
    
    /**
     * Null until open() runs. Every query method uses it directly, so calling one before open()
     * fails. close() does not clear it.
     */
    private SQLiteDatabase database;
    private DatabaseOpenHelper openHelper;
    /**
     * Only one instance is ever created, so the helper is built from the first Context passed in.
     * Later contexts are ignored.
     */
    private static DatabaseAccess instance;

    private DatabaseAccess(Context context) {
        this.openHelper = new DatabaseOpenHelper(context);
    }

    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * Replaces any earlier handle, so open() can be called again after close().
     */
    public void open() {
        this.database = openHelper.getWritableDatabase();
    }

    public void close() {
        if (database != null) {
        	database.close();
        }
    }

    /**
     * Needs open() first. Dropping before creating lets this run again without a "table exists"
     * error. Each vpl row is copied with its own id as the FTS rowid, so search hits in
     * getAllMatches map straight back to vpl ids for getVerseWithId or getChapterAndBookById. The
     * title is built as book name, space, chapter, colon, start verse; for example, book_id 1,
     * chapter 3, startVerse 16 gives the name from books row 1 followed by " 3:16".
     */
    public void createFTSTable() {
        verseCountAll();
        Log.i("VERSES: ", "START");
        database.execSQL("DROP TABLE IF EXISTS versesfts");
        Log.i("VERSES: ", "DROPPED");
        database.execSQL("CREATE VIRTUAL TABLE versesfts USING fts5(title, text)");
        Log.i("VERSES: ", "CREATED");
        database.execSQL("INSERT INTO versesfts (rowid, title, text) SELECT id, (Select book FROM books WHERE rowid =  book_id ) || ' ' ||  chapter  || ':' ||  startVerse , verseText  FROM vpl;");
        Log.i("VERSES: ", "END");
    }

    /**
     * Read all book names from the database.
     *
     * @return a List of book names ordered by id
     */
    public List<CharSequence> getBooks(Context context) {
        // The id column is selected only for ordering. The list holds just the names, in id order,
        // so list position 0 is the lowest id.
        Cursor cursor = database.rawQuery("Select book, id FROM books ORDER by id ASC", null);

        List<CharSequence> list = new ArrayList<>();
        cursor.moveToFirst();
       while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * Looks up by rowid and assumes the row exists, since the result of moveToFirst is not
     * checked.
     */
    public String getBook(int bookIndex) {
        String query = "Select book FROM books WHERE rowid = " + bookIndex;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        String book = cursor.getString(0);

        cursor.close();

        return book;
    }

    /**
     * Columns are read by position and parsed as ints, so the chapters table must keep the column
     * order id, book, chapter, verses, all holding numeric text.
     */
    public List<Chapter> getAllChapters(Context context) {
        Cursor cursor = database.rawQuery("Select * FROM chapters", null);

        List<Chapter> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Chapter c = new Chapter();
            c.setId(Integer.parseInt(cursor.getString(0)));
            c.setBook(Integer.parseInt(cursor.getString(1)));
            c.setChapter(Integer.parseInt(cursor.getString(2)));
            c.setVerses(Integer.parseInt(cursor.getString(3)));
            list.add(c);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public List<CharSequence> getChapters(int bookId, Context context) {
        // GROUP BY chapter yields one row per distinct chapter number, ordered by an id from that
        // group. The list holds chapter numbers as strings.
        String query = "Select chapter, id FROM vpl WHERE book_id = " + bookId + " GROUP by chapter ORDER BY id ASC";
        Cursor cursor = database.rawQuery(query, null);

        List<CharSequence> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));

            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public List<String> getChapter(int bookIndex, int chapterIndex) {
        // Returns the verse texts of one chapter. bookIndex and chapterIndex are matched as
        // stored, with no offset, unlike getCurrentChapter. An unknown pair gives an empty list.
        String query = "Select verseText FROM vpl WHERE book_id = " + bookIndex + " AND chapter = " + chapterIndex;
        Cursor cursor = database.rawQuery(query, null);
        List<String> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * If several rows match, the loop leaves the id of the last one. With no match the result
     * stays 0.
     */
    public int getChapterId(int bookIndex, int chapterIndex) {
        String query = "Select id FROM chapters WHERE book_id = " + bookIndex + " AND chapter = " + chapterIndex;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        int chapterId = 0;
        while (!cursor.isAfterLast()) {
            chapterId = cursor.getInt(0);

            cursor.moveToNext();
        }
        cursor.close();

        return chapterId;
    }

    public int verseCount() {
        // Row count of the daily table, used as the range of daily-passage ids.
        return (int) DatabaseUtils.queryNumEntries(database, "daily");
    }

    public int verseCountAll() {
        return (int) DatabaseUtils.queryNumEntries(database, "vpl");
    }

    /**
     * Reads columns 1 and 2 of the daily row by position and returns them in that order as a
     * two-element list. A row with that id must exist.
     */
    public List<Integer> getStartAndEnd(int verseId) {
        String query = "Select * FROM daily WHERE id = " + verseId;
        Cursor cursor = database.rawQuery(query, null);
        List<Integer> list = new ArrayList<>();
        cursor.moveToPosition(0);
        list.add(cursor.getInt(1));
        int endVerse = cursor.getInt(2);
        Log.i("CURSOR", cursor.getInt(2) + "");
        list.add(endVerse);
        cursor.close();
        return list;
    }

    /**
     * The list gets the same startVerse value twice, so index 0 and index 1 are equal.
     */
    public List<Integer> getStart(int verseId) {
        String query = "Select startVerse FROM vpl WHERE id = " + verseId;
        Cursor cursor = database.rawQuery(query, null);
        List<Integer> list = new ArrayList<>();
        cursor.moveToPosition(0);
        list.add(cursor.getInt(0));
        int endVerse = cursor.getInt(0);
        Log.i("CURSOR", cursor.getInt(0) + "");
        list.add(endVerse);
        cursor.close();
        return list;
    }

    public int getCurrentChapter(int currentBook, int currentChapter) {
        // The arguments are zero-based and the table is one-based, so 1 is added to each; for
        // example, book 0, chapter 2 looks up book_id 1, chapter 3. A matching row must exist.
        String query = "Select id FROM chapters WHERE book_id = " + (currentBook + 1) + " AND chapter = " + (currentChapter + 1);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        cursor.close();
        return chapterId;
    }

    public void setFavorite(int chapterId, int startVerse, int endVerse, String timestamp) {
        // The timestamp string is placed between single quotes as written. The three ints need no
        // quoting.
        String query = "INSERT INTO favorites (chapter, startVerse, endVerse, timestamp) VALUES (" + chapterId + ", " + startVerse + ", " + endVerse + ", '" + timestamp + "')";
        database.execSQL(query);
    }

    public void setBookmark(int chapterId, int startVerse, int endVerse, String timestamp) {
        String query = "INSERT INTO bookmarks (chapter, startVerse, endVerse, timestamp) VALUES (" + chapterId + ", " + startVerse + ", " + endVerse + ", '" + timestamp + "')";
        database.execSQL(query);
    }

    public void setHistory(int chapterId, int startVerse, int endVerse, String timestamp) {
        String query = "INSERT INTO history (chapter, startVerse, endVerse, timestamp) VALUES (" + chapterId + ", " + startVerse + ", " + endVerse + ", '" + timestamp + "')";
        database.execSQL(query);
    }

    public void setNote(int chapterId, int startVerse, int endVerse, String timestamp, String noteText) {
        // Doubling each single quote keeps the note inside its SQL string literal; it's becomes
        // it''s.
        noteText = noteText.replaceAll("'", "''");
        String query = "INSERT INTO notes (chapter, startVerse, endVerse, timestamp, note) VALUES (" + chapterId + ", " + startVerse + ", " + endVerse + ", '" + timestamp + "', '" + noteText + "')";
        database.execSQL(query);
    }

    public void updateNote(Note note) {
        // Escape single quotes so the note text cannot break the SQL literal
        String noteText = note.getNote() == null ? null : note.getNote().replaceAll("'", "''");
        String query = "UPDATE notes SET chapter = " + note.getChapter() + ", startVerse = " + note.getStartVerse() + ", endVerse = " + note.getEndVerse() + ", timestamp = '" + note.getTimestamp() + "', note = '" + noteText + "' WHERE id = " + note.getId();
        database.execSQL(query);
    }

    /**
     * The four chapter-id lookups below share this shape: one row by primary key, read by column
     * name, and the row must exist.
     */
    public int getFavoriteChapterId(int id) {
        String query = "Select chapter FROM favorites WHERE id = " + id;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        cursor.close();
        return chapterId;
    }

    public int getBookmarkChapterId(int id) {
        String query = "Select chapter FROM bookmarks WHERE id = " + id;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        cursor.close();
        return chapterId;
    }

    public int getHistoryChapterId(int id) {
        String query = "Select chapter FROM history WHERE id = " + id;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        cursor.close();
        return chapterId;
    }

    public int getNoteChapterId(int id) {
        String query = "Select chapter FROM notes WHERE id = " + id;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        cursor.close();
        return chapterId;
    }

    public List<Favorite> getFavorites() {
        // Columns are read by position as id, chapter, startVerse, endVerse, timestamp. The
        // bookmarks and history lists use the same layout. Rows are sorted on the timestamp text
        // in descending order.
        Cursor cursor = database.rawQuery("Select * FROM favorites ORDER by timestamp DESC", null);

        List<Favorite> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorite f = new Favorite(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
            list.add(f);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public List<Bookmark> getBookmarks() {
        Cursor cursor = database.rawQuery("Select * FROM bookmarks ORDER by timestamp DESC", null);
        List<Bookmark> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Bookmark b = new Bookmark(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
            list.add(b);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public List<History> getHistory() {
        // Capped at 500 rows, so older entries beyond that are not returned but stay in the table.
        Cursor cursor = database.rawQuery("Select * FROM history ORDER by timestamp DESC LIMIT 500", null);
        List<History> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            History h = new History(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
            list.add(h);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public List<Note> getNotes() {
        Cursor cursor = database.rawQuery("Select * FROM notes ORDER by timestamp DESC", null);

        List<Note> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Notes have a sixth column, the note text, after the timestamp.
            Note n = new Note(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5));
            list.add(n);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    /**
     * With an empty table this returns a History built by its no-argument constructor rather than
     * null, so callers always get an object.
     */
    public History getLastHistory(){
        Cursor cursor = database.rawQuery("Select * FROM history ORDER by timestamp DESC LIMIT 1", null);
        History history = new History();
        if (cursor.getCount() != 0){
            cursor.moveToFirst();
            history = new History(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
        }
        cursor.close();
        return history;
    }

    public List<Integer> getChapterAndBook(int dailyId) {
        // dailyId is zero-based and chapters ids start at 1, so daily id 0 reads chapter row 1.
        // Returns [book_id, chapter].
        String query = "Select book_id, chapter FROM chapters WHERE id = " + (dailyId + 1);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        int bookId = cursor.getInt(0);
        int chapterId = cursor.getInt(1);

        List<Integer> list = new ArrayList<>();
        list.add(bookId);
        list.add(chapterId);

        cursor.close();
        return list;
    }

    /**
     * Maps a vpl id, such as a search hit's rowid, to [book_id, chapter]. The row must exist.
     */
    public List<Integer> getChapterAndBookById(int verseId) {
        String query = "Select book_id, chapter FROM vpl WHERE id = " + verseId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToPosition(0);
        int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
        int chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));

        List<Integer> list = new ArrayList<>();
        list.add(bookId);
        list.add(chapterId);

        cursor.close();
        return list;
    }

    public String getVerse(int book, int chapter, int verse) {

        // The verse argument is zero-based and startVerse is one-based, hence the + 1. No match
        // returns an empty string.
        String query = "Select verseText FROM vpl WHERE book_id = " + book + " AND chapter = " + chapter + " AND  startVerse = " + (verse + 1);
        Cursor cursor = database.rawQuery(query, null);
        String verseText = "";
        if (cursor.moveToFirst()) {
            verseText = cursor.getString(0);
        }
        cursor.close();
        return verseText;

    }

    /**
     * Runs getBook once per verse to build the title, so this makes one extra query for every vpl
     * row. The pilcrow sign is stripped from the text. Columns are read by position: id, book_id,
     * chapter, startVerse, verseText.
     */
    public ArrayList<Verse> getAllVerses() {
        Cursor cursor = database.rawQuery("Select * FROM vpl", null);

        ArrayList<Verse> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Verse v = new Verse();
            v.setVerseId(Integer.parseInt(cursor.getString(0)));
            v.setVerseTitle(getBook(cursor.getInt(1)) + " " + cursor.getInt(2) + ":" + cursor.getInt(3));
            v.setVerseText(cursor.getString(4).replaceAll("¶", ""));
            list.add(v);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public ArrayList<Verse> getAllMatches(String query) {
        ArrayList<Verse> list = new ArrayList<>();
        // The search term is bound as a parameter, each word quoted as an FTS5 string so that no character or word in it is
        // read as query syntax; the trailing '*' makes the last word a prefix match
        String queryMatches = "Select rowid, title, snippet(versesfts, 1, '<b>', '</b>', '...', 20) FROM versesfts WHERE text MATCH ? ORDER BY RANK LIMIT 100";
        // Example: the input love one has no quotes to double, the whitespace run becomes a
        // closing quote, space and opening quote, and the outer wrap gives "love" "one"*, which
        // FTS5 reads as two terms that must both appear, the second as a prefix. The snippet marks
        // hits with bold tags in the text column, 20 tokens wide, and the best-ranked 100 rows are
        // returned.
        Cursor cursor = database.rawQuery(queryMatches, new String[]{"\"" + query.replace("\"", "\"\"").replaceAll("\\s+", "\" \"") + "\"*"});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Verse v = new Verse();
            v.setVerseId(cursor.getInt(0));
            v.setVerseTitle(cursor.getString(1));
            v.setVerseText(cursor.getString(2).replaceAll("¶", ""));
            list.add(v);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }


    /**
     * No matching id returns an empty string rather than null.
     */
    public String getVerseWithId(int verse) {
        String query = "Select verseText FROM vpl WHERE id = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        String verseText = "";
        if (cursor.moveToFirst()) {
            verseText = cursor.getString(0);
        }
        cursor.close();
        return verseText;

    }

    /**
     * Returns the start verse number as text, or an empty string if the id is unknown.
     */
    public String getStartEndVerse(int verse) {
        String query = "Select startVerse FROM vpl WHERE id = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        String startVerse = "";
        if (cursor.moveToFirst()) {
            startVerse = cursor.getString(0);
        }
        cursor.close();
        return startVerse;

    }

    /**
     * Uses the same zero-based verse offset as getVerse. Returns 0 when no row matches.
     */
    public int getVerseId(int book, int chapter, int verse) {

        String query = "Select id FROM vpl WHERE book_id = " + book + " AND chapter = " + chapter + " AND  startVerse = " + (verse + 1);

        Cursor cursor = database.rawQuery(query, null);
        int verseId = 0;
        if (cursor.moveToFirst()) {
            verseId = cursor.getInt(0);
        }
        cursor.close();
        return verseId;

    }

    public boolean deleteFavorite(int id) {
        // True only if at least one row was removed, so false for an id that does not exist.
        return database.delete("favorites", "id = " + id, null) > 0;
    }

    public boolean deleteBookmark(int id) {
        return database.delete("bookmarks", "id = " + id, null) > 0;
    }

    public boolean deleteHistory(int id) {
        return database.delete("history", "id = " + id, null) > 0;
    }

    public boolean deleteNote(int id) {
        return database.delete("notes", "id = " + id, null) > 0;
    }

    public boolean deleteAllFavorites() {
        // A null where clause deletes every row. The result is false when the table was already
        // empty.
        return database.delete("favorites", null, null) > 0;
    }

    public boolean deleteAllBookmarks() {
        return database.delete("bookmarks", null, null) > 0;
    }

    public boolean deleteAllHistory() {
        return database.delete("history", null, null) > 0;
    }

    public boolean deleteAllNotes() {
        return database.delete("notes", null, null) > 0;
    }
}
