/*
 * Holds one history entry for display: its id, title and start and end verse, set once by the
 * constructor and read through getters, with no setters.
 */
package com.fenvidex.englishrevisedversion;

public class HistoryItem {

    private int historyId;
    private String historyTitle;
    private int startVerse;
    private int endVerse;

    /**
     * Values are stored as given, with no check that start is at most end.
     */
    public HistoryItem(int id, String title, int start, int end) {
        this.historyId = id;
        this.historyTitle = title;
        this.startVerse = start;
        this.endVerse = end;
    }

    public int getHistoryId() {
        return historyId;
    }

    public String getHistoryTitle() {
        return historyTitle;
    }

    public int getStartVerse() {
        return startVerse;
    }

    public int getEndVerse() {
        return endVerse;
    }
}
