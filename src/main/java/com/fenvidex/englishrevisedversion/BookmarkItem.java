/*
 * Holds one bookmark for display: its id, title, text and start and end verse, set once by the
 * constructor and read through getters.
 */
package com.fenvidex.englishrevisedversion;

public class BookmarkItem {

    private int bookmarkId;
    private String bookmarkTitle;
    private String bookmarkText;
    private int startVerse;
    private int endVerse;

    /**
     * Arguments are stored in order and unchecked, so a null title or text, or a start after end,
     * passes through as given.
     */
    public BookmarkItem(int id, String title, String text, int start, int end) {
        this.bookmarkId = id;
        this.bookmarkTitle = title;
        this.bookmarkText = text;
        this.startVerse = start;
        this.endVerse = end;
    }

    public int getBookmarkId() {
        return bookmarkId;
    }

    public String getBookmarkTitle() {
        return bookmarkTitle;
    }

    public int getStartVerse() {
        return startVerse;
    }

    public int getEndVerse() {
        return endVerse;
    }
}
