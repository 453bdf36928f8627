/*
 * Posts a "continue reading" notification built from the newest history entry. It opens
 * DatabaseAccess, resolves the entry's chapter to a book and chapter number, and fetches the
 * starting verse text. It then builds a launch intent and closes the database. The notification's
 * title and text come from fixed string resources, and tapping it opens MainActivity with the
 * location action.
 */
package com.fenvidex.englishrevisedversion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

// Class that receive the start pending intent for the continue notification
public class AlarmLocationReceiver extends BroadcastReceiver {

    /**
     * Action that marks this launch as coming from the continue notification, apart from the daily
     * one.
     */
    private static final String NOTIFICATION_ACTION = "location";

    @Override
    public void onReceive(Context context, Intent intent) {

        PreferenceManager.getDefaultSharedPreferences(context);

        // Open database
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(context);
        databaseAccess.open();

        History lastUsage;
        lastUsage = databaseAccess.getLastHistory();
        // The history entry stores a chapter id, which is resolved below into a book id (index 0)
        // and chapter number (index 1).
        int chapterId = lastUsage.getChapter();

        List<Integer> chapterBook = databaseAccess.getChapterAndBook(chapterId);
        String book = databaseAccess.getBook(chapterBook.get(0));
        String chapter = String.valueOf(chapterBook.get(1));
        // Looks up the verse by book, chapter and the entry's start verse, then strips ¶ markers
        // as the daily receiver does.
        String verseText = databaseAccess.getVerse(chapterBook.get(0),chapterBook.get(1),lastUsage.getStartVerse());
        if(verseText.contains("¶")) {
            verseText = verseText.replaceAll("¶","");
        }

        // Intent to open the app at the last read location
        int notificationId = (int) System.currentTimeMillis();
        // No extras are attached; the action alone identifies this launch.
        Intent intentPlay = new Intent(context, MainActivity.class);
        intentPlay.setAction(NOTIFICATION_ACTION);
        // NEW_TASK allows starting from a receiver, and CLEAR_TASK resets any open task.
        intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentPlay;
        // FLAG_IMMUTABLE is only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentPlay = PendingIntent.getActivity(context, notificationId, intentPlay, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentPlay = PendingIntent.getActivity(context, notificationId, intentPlay, 0);
        }

        // Closed after the last query; the notification below needs no database access.
        databaseAccess.close();

        // Actual notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID_LOC)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getResources().getString(R.string.continue_title))
                .setContentText(context.getResources().getString(R.string.continue_text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pendingIntentPlay);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The fixed id 2 keeps this notification apart from the daily one (id 1) and replaces its
        // own earlier post.
        notificationManager.notify(2, builder.build());
    }

}
