/*
 * Settings screen that themes itself from a stored colour position, shows three stored options in
 * radio groups and writes changes back to the default shared preferences. The location and daily
 * groups save a boolean, enable or disable a boot receiver component, and schedule or cancel a
 * once-a-day repeating alarm. The two alarms are kept apart by PendingIntent request codes 1 and
 * 2. The support group stores a day number in REMINDER_PAUSE. Listeners are attached only after
 * each group's initial check() call, so restoring the saved state on open does not reschedule or
 * cancel any alarm.
 */
package com.fenvidex.englishrevisedversion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, set in onCreate; the listeners and alarm helpers read it, so they
     * only work once onCreate has run.
     */
    Context context;
    /**
     * Default shared preferences, shared by the initial state checks and every listener.
     */
    SharedPreferences sharedPrefs;
    RadioGroup location;
    RadioGroup daily;
    RadioGroup support;
    RelativeLayout bgSettings;
    TextView supportText;
    TextView todaysText;
    TextView lastLocationText;
    AppCompatRadioButton yesDaily;
    AppCompatRadioButton noDaily;
    AppCompatRadioButton yesLocation;
    AppCompatRadioButton noLocation;
    AppCompatRadioButton yesSupport;
    AppCompatRadioButton noSupport;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
            // Window is null, so we don't care to hide it!
        }

        setContentView(R.layout.activity_settings);
        context = this;

        // Bind controls to properties
        location  = findViewById(R.id.location_group);
        daily = findViewById(R.id.todays_group);
        support = findViewById(R.id.support_group);
        bgSettings = findViewById(R.id.bgsettings);
        supportText = findViewById(R.id.support_text);
        todaysText = findViewById(R.id.todays_text);
        lastLocationText = findViewById(R.id.last_location_text);
        yesDaily = findViewById(R.id.yes_todays);
        noDaily = findViewById(R.id.no_todays);
        yesLocation = findViewById(R.id.yes_location);
        noLocation = findViewById(R.id.no_location);
        yesSupport = findViewById(R.id.yes_support);
        noSupport = findViewById(R.id.no_support);

        // Get the color position from the preferences
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int position = sharedPrefs.getInt("COLOR_POSITION", 0);

        // Set colours from the above position
        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        // Positions 1 to 4 override this pair below, and 0 or any other value keeps it. Positions
        // 2 and 3 invert a pair so the background takes the darker colour.
        int darkColor = ContextCompat.getColor(this,  R.color.colorPrimaryDark);

        // Apply the selected theme
        if (position == 1) {
            primaryColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            darkColor = ContextCompat.getColor(this,  R.color.colorHighPrimaryDark);
        } else if (position == 2) {
            primaryColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            darkColor = ContextCompat.getColor(this,  R.color.colorPrimary);
        } else if (position == 3) {
            primaryColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            darkColor = ContextCompat.getColor(this,  R.color.colorHighPrimary);
        } else if (position == 4) {
            primaryColor = ContextCompat.getColor(this, R.color.colorSepia);
            darkColor = ContextCompat.getColor(this,  R.color.colorSepiaDark);
        }

        // Theme the layout
        bgSettings.setBackgroundColor(primaryColor);
        lastLocationText.setTextColor(darkColor);
        todaysText.setTextColor(darkColor);
        supportText.setTextColor(darkColor);

        // A single-colour list tints the radio circles the same in every state, checked or not.
        ColorStateList tintList = ColorStateList.valueOf(darkColor);
        CompoundButtonCompat.setButtonTintList(yesDaily, tintList );
        CompoundButtonCompat.setButtonTintList(noDaily, tintList );
        CompoundButtonCompat.setButtonTintList(yesLocation, tintList );
        CompoundButtonCompat.setButtonTintList(noLocation, tintList );
        CompoundButtonCompat.setButtonTintList(yesSupport, tintList );
        CompoundButtonCompat.setButtonTintList(noSupport, tintList );
        yesDaily.setTextColor(darkColor);
        noDaily.setTextColor(darkColor);
        yesLocation.setTextColor(darkColor);
        noLocation.setTextColor(darkColor);
        yesSupport.setTextColor(darkColor);
        noSupport.setTextColor(darkColor);

        // When themed in dark themes, swap the colours used for the toolbar
        if (position == 2 || position == 3) {
            // Example: position 2 starts as primary colorPrimaryDark and dark colorPrimary, and
            // after the swap the toolbar gets a colorPrimaryDark background with a colorPrimary
            // title and arrow, the same as position 0.
            int temp = darkColor;
            darkColor = primaryColor;
            primaryColor = temp;
        }

        // Tint the menu_back arrow with the toolbar text colour
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        if (upArrow != null) {
            // After any swap, primaryColor is the toolbar's foreground colour, so the arrow
            // matches the title.
            upArrow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Theme the toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(darkColor));
        // %X prints the ARGB int in hex and substring(2) drops the two alpha digits. Example:
        // opaque 0xFF3F51B5 gives "FF3F51B5", then "#3F51B5".
        String colorHex = String.format("#%s", String.format("%X",primaryColor).substring(2));
        String text = getResources().getString(R.string.menu_settings);
        // The literal "text" is a placeholder, replaced with the real title on the next line. A
        // hex colour can never contain "text", so only the placeholder is replaced.
        String colorString = "<font color=\"" + colorHex + "\">" + "text" + "</font>";
        actionBar.setTitle(Html.fromHtml(colorString.replace("text",text)));


        // Determine whether location notifications are set to on or off
        if (sharedPrefs.getBoolean("LOCATION_NOTIFICATION", true)) {
            location.check(R.id.yes_location);
        } else {
            location.check(R.id.no_location);
        }

        // Determine whether todays verse notifications are set to on or off
        if (sharedPrefs.getBoolean("TODAYS_NOTIFICATION", true)) {
            daily.check(R.id.yes_todays);
        } else {
            daily.check(R.id.no_todays);
        }

        // Determine whether today's verse reminders are paused, and if not, set to yes
        int reminderPause = sharedPrefs.getInt("REMINDER_PAUSE", 0);

        // Integer division turns epoch milliseconds into whole days since the epoch, in UTC.
        // Example: 1,700,000,000,000 ms gives 1,700,000,000 s, then 28,333,333 min, then 472,222
        // h, then day 19,675.
        long currentTime = System.currentTimeMillis();
        currentTime /= 1000;
        currentTime /= 60;
        currentTime /= 60;
        int currentDay = (int) (currentTime /= 24);

        // Yes is shown while today is on or before the stored day. With no stored value the
        // default 0 is always past, so no is shown.
        if (currentDay > reminderPause) {
            support.check(R.id.no_support);
        } else {
            support.check(R.id.yes_support);
        }

        // Set listener for location group
        location.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int onCheckedId) {

                // Create components to enable or disable the boot location receiver
                ComponentName receiver = new ComponentName(context, AlarmBootReceiverLocation.class);
                PackageManager pm = context.getPackageManager();

                // Determine whether location notifications are set to on or off and handle
                switch (onCheckedId) {
                    case R.id.yes_location:
                        sharedPrefs.edit().putBoolean("LOCATION_NOTIFICATION", true).apply();
                        pm.setComponentEnabledSetting(receiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,
                                PackageManager.DONT_KILL_APP);
                        setLocationAlarm();
                        break;
                    case R.id.no_location:
                        sharedPrefs.edit().putBoolean("LOCATION_NOTIFICATION", false).apply();
                        pm.setComponentEnabledSetting(receiver,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        cancelLocationAlarm();
                        break;
                }
            }
        });

        // Set listener for todays group
        daily.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int onCheckedId) {
                // Create components to enable or disable the boot daily receiver
                ComponentName receiver = new ComponentName(context, AlarmBootReceiverDaily.class);
                PackageManager pm = context.getPackageManager();

                // Determine whether todays verse notifications are set to on or off and handle
                switch (onCheckedId) {
                    case R.id.yes_todays:
                        sharedPrefs.edit().putBoolean("TODAYS_NOTIFICATION", true).apply();
                        pm.setComponentEnabledSetting(receiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,
                                PackageManager.DONT_KILL_APP);
                        setDailyAlarm();
                        break;
                    case R.id.no_todays:
                        sharedPrefs.edit().putBoolean("TODAYS_NOTIFICATION", false).apply();
                        pm.setComponentEnabledSetting(receiver,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        cancelDailyAlarm();
                        break;
                }
            }
        });

        support.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int onCheckedId) {
                // Same epoch-day calculation as in onCreate, so both sides compare the same day
                // numbers.
                long currentTime = System.currentTimeMillis();
                currentTime /= 1000;
                currentTime /= 60;
                currentTime /= 60;
                int currentDay = (int) (currentTime /= 24);
                switch (onCheckedId) {
                    case R.id.no_support:
                        // Storing yesterday makes today already past the pause, so the screen
                        // shows no when next opened.
                        sharedPrefs.edit().putInt("REMINDER_PAUSE", currentDay - 1).apply();
                        break;
                    case R.id.yes_support:
                        // Storing today plus 30 keeps yes shown for 31 calendar days, today
                        // through today+30, and then it reads as no.
                        sharedPrefs.edit().putInt("REMINDER_PAUSE", currentDay + 30).apply();
                        break;
                }
            }
        });
    }

    // Location alarm settings
    private void setLocationAlarm() {
        // Request code 1 must match cancelLocationAlarm's, so both build an equal PendingIntent
        // and cancel hits this alarm.
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmLocationReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is set, so the current minutes and seconds are kept. Example: at 21:15,
        // today 20:15 is past, so the first alarm is tomorrow 20:15. At 10:30 it is today 20:30.
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC does not wake the device, and the inexact daily repeat lets the system shift
        // delivery.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    // Daily alarm settings
    private void setDailyAlarm() {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmDailyReceiver.class);
        // Request code 2 keeps this alarm apart from the location alarm and must match
        // cancelDailyAlarm's.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Same next-occurrence rule as the location alarm, at hour 12. Example: at 13:05 the first
        // alarm is tomorrow 12:05.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmMgr.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    // Location alarm cancel settings
    private void cancelLocationAlarm() {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmLocationReceiver.class);
        // Same receiver class, request code and flag as setLocationAlarm, so the PendingIntent
        // built here matches the one that was scheduled.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // Cancel runs only when the service lookup returned a manager.
        if (alarmManager!= null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    // Daily alarm cancel settings
    private void cancelDailyAlarm() {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmDailyReceiver.class);
        // Same receiver class, request code and flag as setDailyAlarm, so this cancels the daily
        // alarm and not the location one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }
}
