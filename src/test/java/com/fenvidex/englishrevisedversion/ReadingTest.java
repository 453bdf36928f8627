/*
 * Robolectric tests for the reader: moving between chapters, changing the text size, and changing
 * the colour theme. Each test starts the reader and checks the pager page, the spinner selections,
 * the verse views and the stored preferences. In the test data the pager runs through the chapters
 * of all books in order, with Genesis on pages 0 to 2 and Ruth 1 and 2 on pages 3 and 4.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReadingTest extends AppTest {

    private static String selected(MainActivity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    private static int page(MainActivity activity) {
        return ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void arrowsSwipesAndSpinnersMoveThroughTheChapters() {
        MainActivity activity = startReader();

        activity.findViewById(R.id.right).performClick();
        idle(1000);
        // The right arrow moves forward one page, and the chapter spinner follows and shows "2".
        assertEquals(1, page(activity));
        assertEquals("2", selected(activity, R.id.chapterspinner));
        // verse(activity, page, index) returns a verse view, and its text begins with the verse
        // number.
        assertEquals("1 And the heaven and the earth were finished, and all the host of them.",
                verse(activity, 1, 0).getText().toString());

        activity.findViewById(R.id.left).performClick();
        idle(1000);
        assertEquals(0, page(activity));
        assertEquals("1", selected(activity, R.id.chapterspinner));

        ViewPager2 pager = activity.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // Dragging left by 80% of the pager's width moves to the next page, just as the arrow
        // does.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        idle(1000);
        assertEquals(1, page(activity));

        // another book opens at its chapter 1
        ((Spinner) activity.findViewById(R.id.bookspinner)).setSelection(1);
        idle(1000);
        // Ruth is item 1 of the book spinner and opens at its chapter 1, which is page 3.
        assertEquals(3, page(activity));
        assertEquals("Ruth", selected(activity, R.id.bookspinner));
        assertEquals("1", selected(activity, R.id.chapterspinner));
        assertEquals("3 And Elimelech Naomi's husband died; and she was left, and her two sons.",
                verse(activity, 3, 2).getText().toString());

        ((Spinner) activity.findViewById(R.id.chapterspinner)).setSelection(1);
        idle(1000);
        // Choosing Ruth's second chapter moves to page 4 without changing the book.
        assertEquals(4, page(activity));
        assertEquals("2", selected(activity, R.id.chapterspinner));
    }

    @Test
    public void textSizeIsRedrawnAndKept() {
        MainActivity activity = startReader();
        ((Spinner) activity.findViewById(R.id.sizespinner)).setSelection(8);
        idle(1000);

        // Spinner position 8 stands for 18 sp, which is turned into pixels with the display
        // metrics.
        float size18sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics());
        // The getInt default of 6 shows that position 8 was stored.
        assertEquals(8, prefs().getInt("CURRENT_TEXTSIZE", 6));
        assertEquals(size18sp, verse(activity, 0, 0).getTextSize(), 0.01);

        // A new reader reads the stored size back, and its spinner shows "18".
        MainActivity again = startReader();
        assertEquals(size18sp, verse(again, 0, 0).getTextSize(), 0.01);
        assertEquals("18", ((TextView) ((Spinner) again.findViewById(R.id.sizespinner)).getSelectedView()
                .findViewById(R.id.spinitem)).getText().toString());
    }

    @Test
    public void colourThemeRecoloursTheReaderAndIsKeptForTheOtherScreens() {
        MainActivity activity = startReader();
        int light = ContextCompat.getColor(activity, R.color.colorPrimary);
        int dark = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        assertEquals(light, ((ColorDrawable) activity.findViewById(R.id.main_background).getBackground()).getColor());

        ((Spinner) activity.findViewById(R.id.colorspinner)).setSelection(2); // Dark Mode
        idle(1000);

        // Position 2 of the colour spinner is Dark Mode.
        assertEquals(2, prefs().getInt("COLOR_POSITION", 0));
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.main_background).getBackground()).getColor());
        // In Dark Mode the background takes the dark primary colour, and the verse text takes the
        // light primary colour.
        assertEquals(light, verse(activity, 0, 0).getCurrentTextColor());
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.nav_view).getBackground()).getColor());

        // A new Settings screen applies the stored theme when it is created.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(dark, ((ColorDrawable) settings.findViewById(R.id.bgsettings).getBackground()).getColor());

        // Sepia
        ((Spinner) activity.findViewById(R.id.colorspinner)).setSelection(4);
        idle(1000);
        // Sepia uses the dark sepia colour for both the verse text and the toolbar.
        assertEquals(ContextCompat.getColor(activity, R.color.colorSepiaDark), verse(activity, 0, 0).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.colorSepiaDark),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }
}
