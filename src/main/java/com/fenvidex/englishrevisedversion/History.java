package com.fenvidex.englishrevisedversion;

// Holds one row of the history table: the chapter (pager position) and its 0-based verse range
public class History {

    private int id;
    private int chapter;
    private int startVerse;
    private int endVerse;
    private String timestamp;

    public History() { }

    public History(int id, int chapter, int startVerse, int endVerse, String timestamp) {
        this.id = id;
        this.chapter = chapter;
        this.startVerse = startVerse;
        this.endVerse = endVerse;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public int getChapter() {
        return chapter;
    }

    public int getStartVerse() {
        return startVerse;
    }

    public int getEndVerse() {
        return endVerse;
    }
}
