/*
 * Re-arms the daily verse alarm after a restart by rebuilding the broadcast to AlarmDailyReceiver
 * and scheduling it for the next 12:00, repeating about once a day.
 */
package com.fenvidex.englishrevisedversion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

// Class that arms the daily verse alarm again once the device has restarted (enabled while that notification is on)
public class AlarmBootReceiverDaily extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmDailyReceiver.class);
        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE only exists from API 23. Request code 2 and the same target make this
        // PendingIntent equal to an earlier one, so the alarm replaces it instead of adding a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // If noon today has already passed, the first run moves to tomorrow. A boot at 13:30 first
        // fires at 12:00 the next day; a boot at 09:00 fires at 12:00 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC does not wake a sleeping device, and the inexact repeat lets the system shift each
        // run.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
