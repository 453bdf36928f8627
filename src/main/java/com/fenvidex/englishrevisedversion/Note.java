package com.fenvidex.englishrevisedversion;

// Holds one row of the notes table: the chapter (pager position), its 0-based verse range and the note
public class Note {

    private int id;
    private int chapter;
    private int startVerse;
    private int endVerse;
    private String timestamp;
    private String note;

    public Note(int id, int chapter, int startVerse, int endVerse, String timestamp, String note) {
        this.id = id;
        this.chapter = chapter;
        this.startVerse = startVerse;
        this.endVerse = endVerse;
        this.timestamp = timestamp;
        this.note = note;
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

    public String getTimestamp() {
        return timestamp;
    }

    public String getNote() {
        return note;
    }
}
