package com.fenvidex.englishrevisedversion;

// Holds one row of the chapters table: its id, book, chapter number and verse count
public class Chapter {
    private int id;
    private int book;
    private int chapter;
    private int verses;

    public Chapter() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setVerses(int verses) {
        this.verses = verses;
    }

    public int getBook() {
        return this.book;
    }

    public int getChapter() {
        return this.chapter;
    }
}
