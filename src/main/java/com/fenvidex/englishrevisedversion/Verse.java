/*
 * A mutable value holder: callers either pass all three values to the full constructor or create
 * an empty instance and fill it through the setters, and each getter returns whatever was last
 * stored.
 */
package com.fenvidex.englishrevisedversion;

// Holds a single verse with its id, title and text
public class Verse {
    private String verseText;
    private int verseId;
    private String verseTitle;

    /**
     * Leaves the id at 0 and the title and text null until the setters are called.
     */
    public Verse() {
    }

    public Verse(int verseId, String verseTitle, String verseText) {
        this.verseId = verseId;
        this.verseTitle = verseTitle;
        this.verseText = verseText;
    }

    public void setVerseId(int verseId) {
        this.verseId = verseId;
    }

    public void setVerseTitle(String verseTitle) {
        this.verseTitle = verseTitle;
    }

    public void setVerseText(String verseText) {
        this.verseText = verseText;
    }

    public String getVerseTitle() {
        return this.verseTitle;
    }

    public String getVerseText() {
        return this.verseText;
    }

    public int getVerseId() {
        return this.verseId;
    }
}
