/*
 * Shows a verse of the day, picked from the database by the number of days since a stored starting
 * day, or the verse whose id arrives in the launching intent's extras. onCreate opens
 * DatabaseAccess and maps the verse id to a range of start and end verse ids. It then builds a
 * book chapter:verse title and the joined verse text, applies the colour scheme from preferences,
 * and wires the share and open-chapter actions. The open-chapter actions start MainActivity with a
 * chapter id and a zero-based verse range.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DailyVerseActivity extends AppCompatActivity {

    RelativeLayout bgDaily;
    /**
     * Daily verse id in the range 1 to verseCount, or the id taken from the intent.
     */
    int currentVerse;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests fullscreen; a NullPointerException from getWindow is caught so the screen still
        // loads.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {

        }

        setContentView(R.layout.activity_daily_verse);

        final TextView txtDailyVerse = findViewById(R.id.daily_verse_text);
        final TextView txtTitle = findViewById(R.id.daily_verse_title);
        ImageView share = findViewById(R.id.share_daily);
        ImageView fullChapter = findViewById(R.id.open_chapter);
        TextView txtFullChapter = findViewById(R.id.open_chapter_text);
        bgDaily = findViewById(R.id.bgdaily);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Integer divisions turn epoch milliseconds into whole days since the Unix epoch in UTC;
        // EPOCH_DAY falls back to a fixed day number, and on the stored day currentDay is 1.
        long nowInMilliseconds = System.currentTimeMillis();
        long nowInSeconds = nowInMilliseconds / 1000;
        long nowInMinutes = nowInSeconds / 60;
        long nowInHours = nowInMinutes / 60;
        long nowInDays = nowInHours / 24;

        // Days elapsed since the stored starting day, counting from 1
        int currentDay = (int) (nowInDays - prefs.getInt("EPOCH_DAY", 18316) + 1);

        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(this);
        databaseAccess.open();

        int dailyVerseCount = databaseAccess.verseCount();

        // Maps the day count onto verse ids: with 10 verses, day 25 gives 5 and day 20 gives 0,
        // which the next step turns into 10, so ids stay between 1 and 10; a verse count of 0
        // would make % throw ArithmeticException.
        currentVerse = mod(currentDay, dailyVerseCount);

        if (currentVerse == 0) {
            currentVerse = databaseAccess.verseCount();
        }

        Intent intent = this.getIntent();
        // Any extras bundle overrides the day's pick, and if it lacks verseId, verse id 1 is
        // shown.
        if(intent != null) {
            Bundle data = intent.getExtras();

            if(data != null) {
                currentVerse = data.getInt("verseId", 1);
            }
        }

        List<String> verseNumbers = new ArrayList<>();

        // Indices 0 and 1 are the first and last verse row ids for this entry, and the title and
        // text cover the whole range.
        List<Integer> startEnd = databaseAccess.getStartAndEnd(currentVerse);

        int start = startEnd.get(0);
        int end = startEnd.get(1);

        // Book and chapter are taken from the first verse of the range.
        List<Integer> chapterBookId = databaseAccess.getChapterAndBookById(start);

        int bookNumber = chapterBookId.get(0);
        int chapterNumber = chapterBookId.get(1);

        String bookTitle = databaseAccess.getBook(bookNumber);
        String chapterTitle = chapterNumber + "";

        final String titleText;

        // A single verse gives a title like Book 3:16, and a range appends a dash and the end
        // verse number, e.g. Book 3:16-18.
        if (start == end) {
            titleText = bookTitle + " " + chapterTitle + ":" + databaseAccess.getStartEndVerse(start);
        } else {
            titleText = bookTitle + " " + chapterTitle + ":" + databaseAccess.getStartEndVerse(start) + "-" + databaseAccess.getStartEndVerse(end);
        }

        txtTitle.setText(titleText);

        String verses = "";

        for ( int i = start; i <= end; i++ ) {

            String verse = databaseAccess.getVerseWithId(i);

            // Removes pilcrow marks from each verse before the verses are joined with no
            // separator.
            if ( verse.contains("\u00B6") )
            {
                verse = verse.replaceAll("\u00B6", "");
            }

            verses = verses + verse;
        }

        final String verseTextFinal = verses;

        txtDailyVerse.setText(verses);

        // 1 and 3 load the high-contrast pair, 4 loads sepia and any other value the normal pair;
        // the next branch swaps roles for 2 and 3 so the dark colour becomes the background.
        int colorPosition = prefs.getInt("COLOR_POSITION", 0);
        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        if (colorPosition == 1) {
            primaryColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            primaryDarkColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);

        } else if (colorPosition == 2) {
            primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
            primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        } else if (colorPosition == 3) {
            primaryColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            primaryDarkColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);

        } else if (colorPosition == 4) {
            primaryColor = ContextCompat.getColor(this, R.color.colorSepia);
            primaryDarkColor = ContextCompat.getColor(this, R.color.colorSepiaDark);

        }

        if (colorPosition == 2|| colorPosition == 3) {

            bgDaily.setBackgroundColor(primaryDarkColor);
            share.setColorFilter(primaryColor);
            fullChapter.setColorFilter(primaryColor);
            txtTitle.setTextColor(primaryColor);
            txtDailyVerse.setTextColor(primaryColor);
            txtFullChapter.setTextColor(primaryColor);

        } else {

            bgDaily.setBackgroundColor(primaryColor);
            share.setColorFilter(primaryDarkColor);
            fullChapter.setColorFilter(primaryDarkColor);
            txtTitle.setTextColor(primaryDarkColor);
            txtDailyVerse.setTextColor(primaryDarkColor);
            txtFullChapter.setTextColor(primaryDarkColor);

        }

        // The back arrow is tinted with the primary colour.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);

        if (upArrow != null){
            upArrow.setColorFilter( primaryColor, PorterDuff.Mode.SRC_ATOP);
        }

        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        ActionBar ab = getSupportActionBar();

        ab.setBackgroundDrawable(new ColorDrawable(primaryDarkColor));
        // Title colour as hex without alpha: e.g. 0xFF336699 formats as FF336699, and dropping the
        // first two characters leaves 336699 for the font tag.
        ab.setTitle(Html.fromHtml(String.format("<font color=\"#%s\">text</font>", String.format("%X", primaryColor).substring(2)).replace("text", getResources().getString(R.string.menu_daily_verse))));



        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                // Uses the DatabaseAccess opened in onCreate; getStart supplies the two numbers
                // for the last segments of the link.
                List<Integer> chapterBook = databaseAccess.getChapterAndBookById(start);
                List<Integer> startVerse = databaseAccess.getStart(start);

                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleText);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, titleText + "\n\n" + verseTextFinal + "\n\n" + "https://verse-reader.example/" + getResources().getString(R.string.bible_version) + "/" + chapterBook.get(0) + "/" + chapterBook.get(1) + "/" + startVerse.get(0) + "/" + startVerse.get(1) + "/");

                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share) + " " + titleText));

            }
        });

        fullChapter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(v.getContext());
                databaseAccess.open();

                Intent intent = new Intent(v.getContext(), MainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("INTENTID");
                intent.putExtra("INTENTID", "DAILYVERSE");
                // The chapter id comes from the zero-based book and chapter minus one, and verse
                // numbers become zero-based, e.g. verse 5 is passed as 4.
                intent.putExtra("chapterId", databaseAccess.getCurrentChapter(bookNumber - 1, Integer.parseInt(chapterTitle) - 1) - 1);
                intent.putExtra("startVerse", Integer.parseInt(databaseAccess.getStartEndVerse(start)) - 1);
                intent.putExtra("endVerse", Integer.parseInt(databaseAccess.getStartEndVerse(end)) - 1);

                v.getContext().startActivity(intent);

                databaseAccess.close();
            }
        });

        // Same extras as the chapter icon, but no intent action is set here.
        txtFullChapter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(v.getContext());
                databaseAccess.open();

                Intent intent = new Intent(v.getContext(), MainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("INTENTID", "DAILYVERSE");
                intent.putExtra("chapterId", databaseAccess.getCurrentChapter(bookNumber - 1, Integer.parseInt(chapterTitle) - 1) - 1);
                intent.putExtra("startVerse", Integer.parseInt(databaseAccess.getStartEndVerse(start)) - 1);
                intent.putExtra("endVerse", Integer.parseInt(databaseAccess.getStartEndVerse(end)) - 1);

                v.getContext().startActivity(intent);

                databaseAccess.close();
            }
        });

    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the new intent so getIntent returns it; the verse shown is chosen only in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

    }
    /**
     * Modulo that never returns a negative value: mod(-3, 10) is -3 + 10 = 7, so days before the
     * start day still map to valid ids.
     */
    private int mod(int a, int b) {
        int r = a % b;
        return r < 0 ? r + b : r;
    }


}
