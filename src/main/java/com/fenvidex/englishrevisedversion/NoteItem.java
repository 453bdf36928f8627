/*
 * Holds one note for display with its id, chapter, title, verse text, start and end verse,
 * timestamp and note body. All fields are fixed by the constructor except note, which setNote can
 * replace after creation.
 */
package com.fenvidex.englishrevisedversion;

public class NoteItem {

    private int noteId;
    private int chapter;
    private String noteTitle;
    private String noteText;
    private int startVerse;
    private int endVerse;
    private String timestamp;
    private String note;

    /**
     * Arguments are stored unchecked and in order; title and text are kept apart from note, so
     * changing the note leaves them as they were.
     */
    public NoteItem(int id, int chapter, String title, String text, int start, int end, String timestamp, String note) {
        this.noteId = id;
        this.chapter = chapter;
        this.noteTitle = title;
        this.noteText = text;
        this.startVerse = start;
        this.endVerse = end;
        this.timestamp = timestamp;
        this.note = note;
    }

    public int getNoteId() {
        return noteId;
    }

    public int getChapter() {
        return chapter;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public String getNoteText() {
        return noteText;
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

    /**
     * Replaces only the note body; id, chapter, verse range and timestamp keep their constructor
     * values.
     */
    public void setNote(String note) {
        this.note = note;
    }
}
