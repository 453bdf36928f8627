/*
 * Posts the verse-of-the-day notification each time the broadcast arrives. It counts whole days
 * since a stored offset day and wraps that count into the range of passage ids held by
 * DatabaseAccess. It then reads the passage's reference and text, closing the database after the
 * last query. Tapping the notification opens MainActivity with the passage id, and a share action
 * sends the text plus a link.
 */
package com.fenvidex.englishrevisedversion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

// Class that receive the start pending intent for the daily notification
public class AlarmDailyReceiver extends BroadcastReceiver {

    /**
     * Action set on the launch intent, distinct from the location receiver's action, so the two
     * launch sources can be told apart.
     */
    private static final String NOTIFICATION_ACTION = "dailyverse";

    // Receive the start pending intent for the daily notification, fetch verse and id, create the intent and build the notification
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int offset = sharedPref.getInt("EPOCH_DAY", 18316);
        // Whole days since the Unix epoch in UTC; integer division drops the partial day.
        int currentDay = (int) (System.currentTimeMillis()/1000/60/60/24);
        // The offset day itself maps to 1, e.g. offset 100 and current day 102 give dailyId 3.
        int dailyId = currentDay - offset + 1;

        // Open database
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(context);
        databaseAccess.open();

        // mod yields 0..count-1, and 0 is remapped to count so ids cycle 1..count; with count 5,
        // dailyId 7 gives 2 and dailyId 5 gives 5.
        int dvId = mod(dailyId,databaseAccess.verseCount());
        if (dvId == 0) {
            dvId =databaseAccess.verseCount();
        }

        // A passage spans verse rows startId..endId, and the first row supplies the book id (index
        // 0) and chapter number (index 1).
        List<Integer> startEndList = databaseAccess.getStartAndEnd(dvId);
        int startId= startEndList.get(0);
        int endId=startEndList.get(1);
        List<Integer> chapterBook = databaseAccess.getChapterAndBookById(startId);
        String book = databaseAccess.getBook(chapterBook.get(0));
        String chapter = String.valueOf(chapterBook.get(1));
        String verseText = "";


        String title;
        // A one-row passage gets a title like "Book 3:16", while a longer one gets a title like
        // "Book 3:16-18".
        if(startId==endId) {
            title = book + " " + chapter + ":" + databaseAccess.getStartEndVerse(startId);
        } else {
            title = book + " " + chapter + ":" +databaseAccess.getStartEndVerse(startId) + "-" + databaseAccess.getStartEndVerse(endId);
        }
        // This loop advances startId, so the title must already be built; rows are joined in order
        // with ¶ markers removed.
        while(startId <= endId){
            String verse = databaseAccess.getVerseWithId(startId);
            if(verse.contains("¶")) {
                verse = verse.replaceAll("¶","");
            }
            verseText += verse;
            startId +=1;
        }
        // The link is built from the version string resource and the passage id.
        String share = "\n\nhttps://bible-site.example/"+context.getString(R.string.bible_version)+ "/dv/" + dvId+"/";
        databaseAccess.close();



        // Intent to open the app at the daily verse
        int notificationId = (int) System.currentTimeMillis();
        // The time-based request code is shared by both PendingIntents below; they stay separate
        // because their intents differ.
        Intent intentPlay = new Intent(context, MainActivity.class);
        intentPlay.setAction(NOTIFICATION_ACTION);
        intentPlay.putExtra("VERSE_ID", dvId);
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK replaces
        // whatever task was open.
        intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntentPlay;

        // FLAG_IMMUTABLE only exists from API 23, so older devices pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentPlay = PendingIntent.getActivity(context, notificationId, intentPlay, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentPlay = PendingIntent.getActivity(context, notificationId, intentPlay, 0);
        }

        // Intent to share the link to the daily verse
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, verseText + share);

        PendingIntent pendingShareIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // CANCEL_CURRENT drops any matching earlier share PendingIntent so the new subject and
            // text extras are used.
            pendingShareIntent = PendingIntent.getActivity(context, notificationId, shareIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingShareIntent = PendingIntent.getActivity(context, notificationId, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Actual notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID_DAILY)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(verseText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .addAction(R.drawable.share, context.getString(R.string.share),
                        pendingShareIntent)
                .setContentIntent(pendingIntentPlay);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The fixed id 1 makes each day's post replace the previous one.
        notificationManager.notify(1, builder.build());
    }

    private int mod(int x, int y)
    {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up, e.g. -3 % 5 =
        // -3 becomes 2.
        int result = x % y;
        return result < 0? result + y : result;
    }

}
