/*
 * Checks that the launcher intent resolves to MainActivity and that starting it shows Genesis
 * chapter 1 in the spinners and on page 0. Each verse view holds its number, a space and its text.
 * Chapter 1 has exactly eight verses, so index 8 yields null.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheFirstChapterOfTheFirstBook() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent is passed to startReader unchanged, so the default start comes from
        // MainActivity itself, not from any extras.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = startReader(launch);

        assertEquals("Genesis", ((Spinner) activity.findViewById(R.id.bookspinner)).getSelectedItem());
        assertEquals("1", ((Spinner) activity.findViewById(R.id.chapterspinner)).getSelectedItem());
        assertEquals("1 In the beginning God created the heaven and the earth.",
                verse(activity, 0, 0).getText().toString());
        assertEquals("2 And the earth was waste and void; and darkness was upon the face of the deep: "
                + "and the spirit of God moved upon the face of the waters.", verse(activity, 0, 1).getText().toString());
        // a pilcrow starts a paragraph: it is not shown, a line break is
        assertEquals("\n6 And God said, Let there be a firmament in the midst of the waters, "
                + "and let it divide the waters from the waters.", verse(activity, 0, 5).getText().toString());
        assertEquals("8 And God called the firmament Heaven. And there was evening and there was morning, a second day.",
                verse(activity, 0, 7).getText().toString());
        // There is no view past the eighth verse, and verse() returns null instead of failing.
        assertNull(verse(activity, 0, 8));
    }
}
