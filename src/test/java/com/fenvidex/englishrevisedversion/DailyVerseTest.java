/*
 * Robolectric tests for the daily-verse screen, the daily and continue-reading notifications, and
 * the settings that switch them. Each test stores a preference or database row, drives screens by
 * clicking views, and then checks titles, started intents, posted notifications and the alarms
 * held by Robolectric's shadow AlarmManager. The helpers map every scheduled alarm to the receiver
 * class its saved intent targets, and read whether a component is enabled in the package manager.
 * Preferences, the DatabaseAccess singleton and the shadow alarm list carry over from step to
 * step, so the later checks in a test depend on the earlier clicks.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyVerseTest extends AppTest {

    /**
     * Whole days since the Unix epoch in UTC, truncated by the integer divisions and fixed when
     * the class loads. For example, 1,700,000,000,000 ms divided by 86,400,000 gives 19675.
     */
    private static final int TODAY = (int) (System.currentTimeMillis() / 1000 / 60 / 60 / 24);

    private static DailyVerseActivity daily(Intent intent) {
        // setup() runs create, start and resume, so the views are filled before get() returns the
        // activity.
        return Robolectric.buildActivity(DailyVerseActivity.class, intent).setup().get();
    }

    private static String title(DailyVerseActivity screen) {
        return ((TextView) screen.findViewById(R.id.daily_verse_title)).getText().toString();
    }

    private static ShadowAlarmManager alarms() {
        // The shadow records each alarm set on the application's AlarmManager and does not fire it
        // until a test calls fireAlarm.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    // The receiver classes that the scheduled alarms would wake
    private static List<String> armed() {
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // A short class name can be fully qualified or can begin with a dot, so callers
            // compare the list only after strip().
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        return receivers;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the fully qualified name and returns the first matching alarm.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // Throwing an AssertionError fails the test and names the receiver whose alarm is missing.
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    // The hour of the day at which a receiver's alarm first fires, which is not before now
    private static int hourArmed(Class<?> receiver) {
        long at = alarmFor(receiver).triggerAtTime;
        // AlarmManager fires an alarm with a past trigger time at once, so this check requires a
        // trigger that is still ahead.
        assertTrue(at >= System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        // Uses the default time zone and gives a value from 0 to 23. For example, an alarm set for
        // 12:00 local time gives 12.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private static int enabled(Class<?> receiver) {
        Application app = RuntimeEnvironment.getApplication();
        // Returns DEFAULT for a component whose state has never been set, so an ENABLED or
        // DISABLED result shows that the app set it.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void theDailyVerseIsPickedFromTheDayOfTheFirstStartAndSharedAndOpened() {
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putInt("EPOCH_DAY", TODAY - 1).apply();   // the second day: John 1:1-5
        // The intent has no verseId, so the verse is chosen from the stored first-start day.
        DailyVerseActivity screen = daily(new Intent(app, DailyVerseActivity.class));
        assertEquals("John 1:1-5", title(screen));
        assertTrue(((TextView) screen.findViewById(R.id.daily_verse_text)).getText().toString().startsWith(
                "In the beginning was the Word, and the Word was with God, and the Word was God.The same was"));

        screen.findViewById(R.id.share_daily).performClick();
        // The share click starts a chooser, and the real send intent sits inside the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("John 1:1-5", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("apprehended it not.\n\nhttps://verse-reader.example/erv/3/1/1/1/"));

        screen.findViewById(R.id.open_chapter_text).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("DAILYVERSE", open.getStringExtra("INTENTID"));
        // The title reads verses 1-5, but the extra holds 4.
        assertEquals(4, open.getIntExtra("endVerse", -1));
        // Page 5 of the reader's pager is the page for this chapter in the test data.
        assertEquals(5, ((ViewPager2) startReader(open).findViewById(R.id.pager)).getCurrentItem());

        // the fourth day is the last row of daily (4 mod 4 is 0); a verse id from a link wins
        prefs().edit().putInt("EPOCH_DAY", TODAY - 3).apply();
        assertEquals("Ruth 1:3", title(daily(new Intent(app, DailyVerseActivity.class))));
        // A verseId extra overrides the stored day, so id 3 shows Genesis 2:1-3 on the same day.
        assertEquals("Genesis 2:1-3", title(daily(new Intent(app, DailyVerseActivity.class).putExtra("verseId", 3))));
    }

    @Test
    public void theFirstStartArmsBothNotificationsAndTheyFire() {
        // Starting the reader for the first time creates both notification channels, enables both
        // boot receivers and schedules both alarms.
        MainActivity reader = startReader();
        NotificationManager notifications = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("daily_notification"));
        assertNotNull(notifications.getNotificationChannel("location_notification"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(AlarmBootReceiverDaily.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(AlarmBootReceiverLocation.class));

        // after a restart (alarms are gone then) the boot receivers arm them again
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) reader.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // Cancelling every pending intent empties the shadow list, which is the state after a
        // reboot.
        assertTrue(armed().isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        // The boot broadcast reaches both enabled boot receivers, and each one arms its own alarm
        // again.
        assertEquals(List.of("AlarmDailyReceiver", "AlarmLocationReceiver"), strip(armed()));
        // Exactly two alarms are checked, so re-arming after a boot must not leave duplicates.
        assertEquals(2, alarms().getScheduledAlarms().size());

        alarms().fireAlarm(alarmFor(AlarmDailyReceiver.class));
        idle(100);
        // The daily notification is posted with id 1 and the continue-reading notification with id
        // 2.
        Notification daily = shadowOf(notifications).getNotification(1);
        assertEquals("Genesis 1:1", daily.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("In the beginning God created the heaven and the earth.", daily.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("daily_notification", daily.getChannelId());
        Intent tapped = shadowOf(daily.contentIntent).getSavedIntent();
        assertEquals("dailyverse", tapped.getAction());
        // The first action of the notification is the share action, and its text ends with the
        // daily-verse link.
        Intent shared = shadowOf(daily.actions[0].actionIntent).getSavedIntent();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/erv/dv/1/"));

        MainActivity fromNotification = startReader(tapped);
        // Given the "dailyverse" action, the reader starts DailyVerseActivity, and that intent
        // shows the same verse as the notification.
        Intent dailyScreen = shadowOf(fromNotification).getNextStartedActivity();
        assertEquals(DailyVerseActivity.class.getName(), dailyScreen.getComponent().getClassName());
        assertEquals("Genesis 1:1", title(daily(dailyScreen)));

        // continue reading: the reader opens where it was left
        DatabaseAccess db = DatabaseAccess.getInstance(reader);
        // The singleton must be opened before setHistory writes to it.
        db.open();
        // The first argument, 4, is the same page that the resumed reader must show below. The
        // last argument is the current time as a string.
        db.setHistory(4, 2, 2, Long.toString(System.currentTimeMillis()));
        prefs().edit().putInt("CURRENT_POSITION", 4).apply();
        alarms().fireAlarm(alarmFor(AlarmLocationReceiver.class));
        idle(100);
        Notification location = shadowOf(notifications).getNotification(2);
        assertEquals(reader.getString(R.string.continue_title), location.extras.getString(Notification.EXTRA_TITLE));
        Intent resume = shadowOf(location.contentIntent).getSavedIntent();
        assertEquals("location", resume.getAction());
        // The intent with the "location" action brings the pager back to page 4, where reading
        // stopped.
        assertEquals(4, ((ViewPager2) startReader(resume).findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void settingsTurnTheNotificationsAndTheirBootReceiversOnAndOff() {
        // The reader runs first so the first-start defaults and alarms exist before Settings reads
        // them.
        startReader();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // By default both notifications are on and the support reminder is off.
        assertTrue(((RadioButton) settings.findViewById(R.id.yes_todays)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.yes_location)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.no_support)).isChecked());

        settings.findViewById(R.id.no_todays).performClick();
        // getBoolean has a default of true here, so a false result shows that false was stored.
        assertEquals(false, prefs().getBoolean("TODAYS_NOTIFICATION", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(AlarmBootReceiverDaily.class));
        // Turning the daily notification off cancels only its own alarm, and the location alarm
        // stays.
        assertEquals(List.of("AlarmLocationReceiver"), strip(armed()));

        settings.findViewById(R.id.yes_todays).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(AlarmBootReceiverDaily.class));
        assertTrue(strip(armed()).contains("AlarmDailyReceiver"));
        // Turning it back on schedules it again for 12:00 local time. The location alarm is
        // scheduled for 20:00.
        assertEquals(12, hourArmed(AlarmDailyReceiver.class));

        settings.findViewById(R.id.no_location).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(AlarmBootReceiverLocation.class));
        assertEquals(List.of("AlarmDailyReceiver"), strip(armed()));
        settings.findViewById(R.id.yes_location).performClick();
        assertEquals(20, hourArmed(AlarmLocationReceiver.class));

        settings.findViewById(R.id.yes_support).performClick();
        // "Yes" sets the pause to 30 days after today. "No" sets it to yesterday, TODAY - 1.
        assertEquals(TODAY + 30, prefs().getInt("REMINDER_PAUSE", 0));
        settings.findViewById(R.id.no_support).performClick();
        assertEquals(TODAY - 1, prefs().getInt("REMINDER_PAUSE", 0));
    }

    private static List<String> strip(List<String> names) {
        List<String> simple = new ArrayList<>();
        for (String name : names) {
            // Keeps the text after the last dot, so ".AlarmDailyReceiver" and a fully qualified
            // name both become "AlarmDailyReceiver". A name with no dot gives lastIndexOf -1,
            // which becomes 0 and keeps the whole name.
            simple.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return simple;
    }
}
