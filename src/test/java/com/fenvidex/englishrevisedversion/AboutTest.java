/*
 * Robolectric tests for the about screen, the support reminder and app links. The first test opens
 * the support link and checks that the donation buttons stay dimmed and only raise a toast. The
 * second drives VISIT_COUNT and REMINDER_PAUSE through successive reader starts to check when the
 * reminder screen opens. The third resolves shared links to MainActivity and checks which page,
 * verses or screen each link leads to.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends AppTest {

    /**
     * Whole days since the epoch, the unit the reminder pause is stored in for the comparison
     * below.
     */
    private static final int TODAY = (int) (System.currentTimeMillis() / 1000 / 60 / 60 / 24);

    /**
     * A view intent on the app's link host with the given path.
     */
    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://bible-app.example" + path));
    }

    private static int page(MainActivity reader) {
        return ((ViewPager2) reader.findViewById(R.id.pager)).getCurrentItem();
    }

    /**
     * The short class name of the next screen the reader started, or null when none was started.
     */
    private static String next(MainActivity reader) {
        Intent next = shadowOf(reader).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void theAboutScreenOpensPatreonAndBillingStaysUnavailable() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle(1000);
        assertEquals(about.getString(R.string.about1), ((TextView) about.findViewById(R.id.about1)).getText().toString());

        about.findViewById(R.id.buttonpatreon).performClick();
        Intent patreon = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, patreon.getAction());
        assertEquals(about.getString(R.string.urlpatreon), patreon.getDataString());

        // Each of the three donation buttons is dimmed to 0.3 and shows the wait text. A click
        // only raises the toast, so no screen opens and PAID_SUB is never written.
        for (int id : new int[]{R.id.button1play, R.id.button2play, R.id.button3play}) {
            Button donate = about.findViewById(id);
            assertEquals(0.3f, donate.getAlpha(), 0.0001);
            assertEquals(about.getString(R.string.please_wait), donate.getText().toString());
            donate.performClick();
            assertEquals("Payment services not yet available!", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(prefs().contains("PAID_SUB"));
    }

    @Test
    public void theSupportReminderOpensOnTheThirdAndEverySeventhStartUnlessPaused() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class);
        assertNull(next(startReader(launch)));                        // 1st
        assertNull(next(startReader(launch)));                        // 2nd
        assertEquals(".AboutActivity", next(startReader(launch)));    // 3rd
        // VISIT_COUNT 5 makes the next start the 6th, skipping starts 4 and 5, so both sides of
        // the seventh-start rule are checked.
        prefs().edit().putInt("VISIT_COUNT", 5).apply();
        assertNull(next(startReader(launch)));                        // 6th
        assertEquals(".AboutActivity", next(startReader(launch)));    // 7th

        // A pause day equal to today blocks the 14th start; a pause ending yesterday lets the 21st
        // show.
        prefs().edit().putInt("VISIT_COUNT", 13).putInt("REMINDER_PAUSE", TODAY).apply();
        assertNull(next(startReader(launch)));                        // 14th, paused until today
        prefs().edit().putInt("VISIT_COUNT", 20).putInt("REMINDER_PAUSE", TODAY - 1).apply();
        assertEquals(".AboutActivity", next(startReader(launch)));    // 21st, the pause is over
    }

    @Test
    public void linksOfTheKindTheAppSharesOpenTheirPlace() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the app's link host and the second host's about path must resolve to MainActivity.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(link("/erv/2/1/2/3/"), 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        resolved = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://scripture-share.example/about")), 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // The saved position 2 shows that a bare link opens page 0 rather than the last page read.
        prefs().edit().putInt("CURRENT_POSITION", 2).apply();
        assertEquals(0, page(startReader(link("/erv"))));
        assertEquals(".AboutActivity", next(startReader(link("/about"))));
        MainActivity daily = startReader(link("/erv/dv/3"));
        Intent dailyScreen = shadowOf(daily).getNextStartedActivity();
        assertEquals(DailyVerseActivity.class.getName(), dailyScreen.getComponent().getClassName());
        assertEquals(3, dailyScreen.getIntExtra("verseId", 0));
        // Pages count chapters across books in order. Book 2 opening at page 3 and book 3 chapter
        // 2 at page 6 fix how many pages come before them in the test database.
        assertEquals(3, page(startReader(link("/erv/2"))));
        assertEquals(6, page(startReader(link("/erv/3/2"))));
        assertEquals(0, page(startReader(link("/erv/9/1"))));          // no such book: the first chapter

        // the linked verses (0-based 1 to 2) are handed to their page, which fades them in (and logs it)
        ShadowLog.clear();
        // The link path holds book 2, chapter 1, then verses 2 to 3 counted from 1. The page
        // receives them 0-based as "1|2".
        assertEquals(3, page(startReader(link("/erv/2/1/2/3/"))));
        assertEquals("1|2", ShadowLog.getLogsForTag("MARKED0:").get(0).msg);
        assertEquals(2, ShadowLog.getLogsForTag("MARKED1:").size());   // both animations ended
    }
}
