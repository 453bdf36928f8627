package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends AppTest {

    @Test
    public void typedWordsListTheVersesThatHoldThem() {
        ActivityController<MainActivity> controller = reader(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity reader = controller.get();
        // The second search view stays hidden from the start. Only R.id.search is used here.
        assertEquals(View.GONE, reader.findViewById(R.id.search2).getVisibility());
        SearchView search = reader.findViewById(R.id.search);
        ListView hits = reader.findViewById(R.id.lv1);
        ViewPager2 pager = reader.findViewById(R.id.pager);

        search.findViewById(R.id.search_button).performClick();   // opens the search view
        // The pager is hidden while the search view is open and shows again when it closes.
        assertEquals(View.GONE, pager.getVisibility());
        EditText field = search.findViewById(R.id.search_src_text);

        // a prefix finds the whole word; the match is bold in the snippet
        field.setText("begin");
        // Hits are filled in after the query has had time to run, so the count is read only after
        // idle().
        idle(100);
        assertEquals(View.VISIBLE, hits.getVisibility());
        assertEquals(3, hits.getAdapter().getCount());
        Verse first = (Verse) hits.getAdapter().getItem(0);
        // The test does not fix the order of hits, so any of the three possible verses may come
        // first.
        assertTrue(first.getVerseTitle(), first.getVerseTitle().matches("(Genesis|John) 1:[12]"));
        assertTrue(first.getVerseText(), first.getVerseText().contains("<b>beginning</b>"));
        View row = hits.getAdapter().getView(0, null, hits);
        assertEquals(first.getVerseTitle(), ((TextView) row.findViewById(R.id.verse_title)).getText().toString());

        // characters other than letters, digits and spaces are dropped as they are typed
        field.setText("light!?");
        // The filter acts as the text is set, so it is checked before idle().
        assertEquals("light", field.getText().toString());
        idle(100);
        assertEquals(7, hits.getAdapter().getCount());

        field.setText("Zion");
        idle(100);
        assertEquals(0, hits.getAdapter().getCount());

        // a word of the full-text query syntax is searched as a word
        field.setText("NOT");
        idle(100);
        assertEquals(7, hits.getAdapter().getCount());

        // a hit opens the reader at its chapter, the verse faded in
        field.setText("Boaz");
        idle(100);
        assertEquals(2, hits.getAdapter().getCount());
        hits.getAdapter().getView(0, null, hits).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals("SEARCH", open.getStringExtra("INTENTID"));
        int chapter = open.getIntExtra("chapterId", -1);
        assertEquals(4, chapter);
        controller.pause().newIntent(open).resume();   // singleTask: the same reader takes the hit and closes the search
        idle(100);
        assertEquals(chapter, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());

        // the hit list no longer covers the page: a tap on a verse selects it
        TextView verse = verse(reader, chapter, 1);
        int[] at = new int[2];
        verse.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and then UP, 5 px inside the verse's top-left corner, make a tap. Both events
            // carry time 0.
            reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        idle(100);
        // MARKED_<page> holds "start-end" as zero-based indexes, so one tapped verse gives "1-1".
        assertEquals("1-1", prefs().getString("MARKED_" + chapter, ""));
    }
}
