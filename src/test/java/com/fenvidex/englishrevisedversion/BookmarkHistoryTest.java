/*
 * Robolectric tests for bookmarks and history on a 320 by 320 dp screen. The reader is scrolled by
 * hand to verse 3, and the tests check what is saved, how the bookmarks and history screens list
 * it, open it in the reader and delete it. The list screens are read only after their loading
 * spinner is gone. The reader controller is paused before each list screen opens, because that is
 * when the reader writes its last place.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

@Config(qualifiers = "w320dp-h320dp")
public class BookmarkHistoryTest extends AppTest {

    // Scrolls the first page so that verse 3 (index 2) is the top fully visible one
    // (Robolectric draws no frame, and a frame is where the window tells its scroll listeners)
    private static void scrollToVerse3(MainActivity reader) throws Exception {
        // The verse's grandparent is the page's ScrollView. Scrolling to verse 3's top and firing
        // the private scroll callback by reflection makes the reader save LASTVERSE_0 as "2".
        ScrollView scroll = (ScrollView) verse(reader, 0, 2).getParent().getParent();
        scroll.scrollTo(0, verse(reader, 0, 2).getTop());
        Method frame = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        frame.setAccessible(true);
        frame.invoke(scroll.getViewTreeObserver());
        assertEquals("2", prefs().getString("LASTVERSE_0", ""));
    }

    /**
     * Waits until the loading spinner is gone, then idles 100 ms so the rows are laid out and
     * getChildAt finds them.
     */
    private static ListView listed(ActivityController<?> screen, int list) {
        ListView view = screen.get().findViewById(list);
        waitUntil(() -> screen.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        idle(100);
        return view;
    }

    private static String title(ListView list, int row, int title) {
        return ((TextView) list.getChildAt(row).findViewById(title)).getText().toString();
    }

    private static int page(MainActivity reader) {
        return ((ViewPager2) reader.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void bookmarkSavesTheTopVerseAndTheBookmarksScreenOpensAndDeletesIt() throws Exception {
        ActivityController<MainActivity> controller = reader(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity reader = controller.get();
        scrollToVerse3(reader);
        // The bookmark takes the top verse (index 2), and moving right then pausing leaves the
        // reader before the list screen opens.
        reader.findViewById(R.id.bookmark).performClick();
        reader.findViewById(R.id.right).performClick();
        idle(1000);
        controller.pause();

        ActivityController<BookmarkActivity> screen = Robolectric.buildActivity(BookmarkActivity.class).setup();
        ListView list = listed(screen, R.id.bookmarks_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Genesis 1:3", title(list, 0, R.id.bookmark_title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("BOOKMARK", open.getStringExtra("INTENTID"));
        // The reader gets the 0-based verse, so "Genesis 1:3" opens with startVerse 2.
        assertEquals(2, open.getIntExtra("startVerse", -1));

        // The save menu item starts a chooser; its wrapped intent carries the header, each
        // reference and its link as the shared text.
        shadowOf(screen.get()).clickMenuItem(R.id.save_bookmarks);
        Intent all = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.get().getString(R.string.all_bookmarks) + "\n\nGenesis 1:3\nhttps://bible-site.example/erv/1/1/3/3/\n\n",
                all.getStringExtra(Intent.EXTRA_TEXT));

        // Waiting 1000 ms outlasts the 600 ms slide-out, after which the row is gone from both the
        // adapter and the table.
        list.getChildAt(0).findViewById(R.id.delete_bookmark).performClick();
        idle(1000);
        assertEquals(0, list.getAdapter().getCount());
        DatabaseAccess db = DatabaseAccess.getInstance(reader);
        db.open();
        assertTrue(db.getBookmarks().isEmpty());

        // the reader, brought back by the row's intent, shows the bookmarked chapter
        screen.pause();
        // The row's intent is delivered to the existing reader, which must show the bookmarked
        // chapter, page 0.
        controller.newIntent(open).resume();
        idle(1000);
        assertEquals(0, page(reader));
    }

    @Test
    public void historyRecordsThePlaceLeftAndItsScreenListsOpensAndDeletes() throws Exception {
        // With no history yet, the screen shows its empty text once loading ends.
        ActivityController<HistoryActivity> empty = Robolectric.buildActivity(HistoryActivity.class).setup();
        listed(empty, R.id.history_list);
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.no_history).getVisibility());
        empty.pause().stop().destroy();

        ActivityController<MainActivity> controller = reader(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity reader = controller.get();
        scrollToVerse3(reader);
        // Only moving away from a chapter with a kept verse records an entry, and the pause adds
        // none because its place matches the newest entry. So exactly one row remains: chapter 0,
        // verse 2.
        reader.findViewById(R.id.right).performClick();   // leaves Genesis 1 at verse 3
        idle(1000);
        reader.findViewById(R.id.left).performClick();    // no verse kept on Genesis 2: nothing recorded
        idle(1000);
        controller.pause();                                // the same place as the newest entry: not again
        DatabaseAccess db = DatabaseAccess.getInstance(reader);
        db.open();
        List<History> history = db.getHistory();
        assertEquals(1, history.size());
        assertEquals(0, history.get(0).getChapter());
        assertEquals(2, history.get(0).getStartVerse());

        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
        ListView list = listed(screen, R.id.history_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Genesis 1:3", title(list, 0, R.id.history_title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("HISTORY", open.getStringExtra("INTENTID"));
        // With a single verse kept, start and end are both 2.
        assertEquals(0, open.getIntExtra("chapterId", -1));
        assertEquals(2, open.getIntExtra("endVerse", -1));
        screen.pause();
        assertEquals(0, page(startReader(open)));
        screen.resume();

        // Deleting the one row empties both the list and the table after the animation.
        list.getChildAt(0).findViewById(R.id.delete_history).performClick();
        idle(1000);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getHistory().isEmpty());

        // A row for chapter position 1, verse 0 lists as "Genesis 2:1" when the screen is rebuilt.
        db.setHistory(1, 0, 0, Long.toString(System.currentTimeMillis()));
        screen.pause().stop().destroy();
        ActivityController<HistoryActivity> again = Robolectric.buildActivity(HistoryActivity.class).setup();
        ListView list2 = listed(again, R.id.history_list);
        assertEquals("Genesis 2:1", title(list2, 0, R.id.history_title));
        // The menu item asks first; only the positive button deletes. After the animations the
        // list is empty and the empty text is shown.
        shadowOf(again.get()).clickMenuItem(R.id.delete_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(0, list2.getAdapter().getCount());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.no_history).getVisibility());
        assertTrue(db.getHistory().isEmpty());
    }
}
