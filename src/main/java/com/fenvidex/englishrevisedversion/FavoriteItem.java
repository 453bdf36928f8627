/*
 * Mutable holder for one favorite entry: a numeric id, a title, a text and a verse range bounded
 * by a start and an end number. The constructors and setters store values exactly as given, so
 * nothing keeps start at or below end or the strings non-null.
 */
package com.fenvidex.englishrevisedversion;

public class FavoriteItem {

    private int favoriteId;
    private String favoriteTitle;
    private String favoriteText;
    private int startVerse;
    private int endVerse;

    /**
     * Leaves the id and both verse numbers at 0 and the title and text null until the setters fill
     * them.
     */
    public FavoriteItem() { }

    /**
     * Positional arguments map in order to id, title, text, start verse and end verse.
     */
    public FavoriteItem(int id, String title, String text, int start, int end) {
        this.favoriteId = id;
        this.favoriteTitle = title;
        this.favoriteText = text;
        this.startVerse = start;
        this.endVerse = end;
    }

    public int getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getFavoriteTitle() {
        return favoriteTitle;
    }

    public void setFavoriteTitle(String favoriteTitle) {
        this.favoriteTitle = favoriteTitle;
    }

    public String getFavoriteText() {
        return favoriteText;
    }

    public void setFavoriteText(String favoriteText) {
        this.favoriteText = favoriteText;
    }

    public int getStartVerse() {
        return startVerse;
    }

    public void setStartVerse(int startVerse) {
        this.startVerse = startVerse;
    }

    public int getEndVerse() {
        return endVerse;
    }

    public void setEndVerse(int endVerse) {
        this.endVerse = endVerse;
    }
}
