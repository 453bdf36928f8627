/*
 * Drives verse selection in the reader and the favorites screen under Robolectric, checking views,
 * toasts, clipboard, started intents and the stored data. Taps on verses mark a range that is
 * tinted yellow, stored in prefs under MARKED_0 as zero-based indices, and lifts the share, note
 * and favorite icons from 0.5 to 0.9 alpha. The range's text is then copied, shared or saved as a
 * favorite. Favorites written from MainActivity are read back in FavoriteActivity and through
 * DatabaseAccess, so both tests of favorites touch the same database.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SelectionTest extends AppTest {

    /**
     * The three verses run together with no verse numbers and no space between them
     * ("waters.And"), which is the form the copied and shared text must contain.
     */
    private static final String VERSES_2_TO_4 = "And the earth was waste and void; and darkness was upon the face of the deep: "
            + "and the spirit of God moved upon the face of the waters.And God said, Let there be light: and there was light."
            + "And God saw the light, that it was good: and God divided the light from the darkness.";

    /**
     * A null background fails the instanceof check, so an unhighlighted verse counts as not yellow
     * rather than throwing.
     */
    private static boolean yellow(TextView verse) {
        return verse.getBackground() instanceof ColorDrawable && ((ColorDrawable) verse.getBackground()).getColor()
                == ContextCompat.getColor(verse.getContext(), R.color.colorYellow);
    }

    /**
     * Taps indices 1 and 3, which select Genesis 1:2-4, since the indices are zero-based.
     */
    private static MainActivity readerWithVerses2To4() {
        MainActivity activity = startReader();
        verse(activity, 0, 1).performClick();
        verse(activity, 0, 3).performClick();
        return activity;
    }

    /**
     * Reads the rows straight from the database, so deletions can be checked apart from what the
     * list adapter shows.
     */
    private static java.util.List<Favorite> favorites(Context context) {
        DatabaseAccess db = DatabaseAccess.getInstance(context);
        db.open();
        return db.getFavorites();
    }

    @Test
    public void tapsSelectARangeAndALongPressCopiesIt() {
        MainActivity activity = startReader();
        // Nothing is selected yet, so the share icon starts dimmed.
        assertEquals(0.5f, activity.findViewById(R.id.share).getAlpha(), 0.001);

        // The taps come in reverse order, yet the stored range is still "1-3": the lower index
        // comes first either way.
        verse(activity, 0, 3).performClick();
        verse(activity, 0, 1).performClick();
        assertFalse(yellow(verse(activity, 0, 0)));
        assertTrue(yellow(verse(activity, 0, 1)) && yellow(verse(activity, 0, 2)) && yellow(verse(activity, 0, 3)));
        assertFalse(yellow(verse(activity, 0, 4)));
        assertEquals("1-3", prefs().getString("MARKED_0", ""));
        assertEquals(0.9f, activity.findViewById(R.id.share).getAlpha(), 0.001);
        assertEquals(0.9f, activity.findViewById(R.id.favorite).getAlpha(), 0.001);

        // A long press on a verse inside the range copies the whole range, with the reference, the
        // text and a link, each part separated by a blank line.
        verse(activity, 0, 2).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Genesis 1:2-4\n\n" + VERSES_2_TO_4 + "\n\nhttps://versereader.example/erv/1/1/2/4/",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a tap on a highlighted verse clears the selection
        verse(activity, 0, 2).performClick();
        assertFalse(yellow(verse(activity, 0, 1)) || yellow(verse(activity, 0, 2)) || yellow(verse(activity, 0, 3)));
        // Clearing removes the key rather than storing an empty range.
        assertFalse(prefs().contains("MARKED_0"));
        assertEquals(0.5f, activity.findViewById(R.id.note).getAlpha(), 0.001);
    }

    @Test
    public void shareSendsTheSelectionAndNothingSelectedIsTold() {
        MainActivity activity = startReader();
        // With nothing selected, each of the three icons only shows the no-selection toast.
        for (int icon : new int[]{R.id.share, R.id.note, R.id.favorite}) {
            activity.findViewById(icon).performClick();
            assertEquals(activity.getString(R.string.no_selected_verse), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        verse(activity, 0, 1).performClick();
        verse(activity, 0, 3).performClick();
        activity.findViewById(R.id.share).performClick();

        // Share wraps an ACTION_SEND intent in a chooser, and the subject is the reference alone.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Genesis 1:2-4", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Genesis 1:2-4\n\n" + VERSES_2_TO_4 + "\n\nhttps://bible-app.example/erv/1/1/2/4/",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouritesAreSavedListedSharedOpenedAndDeleted() throws Exception {
        MainActivity reader = readerWithVerses2To4();
        reader.findViewById(R.id.favorite).performClick();
        assertEquals(reader.getString(R.string.verse_favorited), ShadowToast.getTextOfLatestToast());
        // Index 2 lies inside the saved range, so this tap clears it; the next tap then selects
        // verse 6 alone for a second favorite.
        verse(reader, 0, 2).performClick();
        verse(reader, 0, 5).performClick();
        // Keeps the two saves a few milliseconds apart.
        Thread.sleep(5);
        reader.findViewById(R.id.favorite).performClick();

        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals(favorites.getString(R.string.menu_favorites), favorites.getSupportActionBar().getTitle().toString());
        ListView list = favorites.findViewById(R.id.favorites_list);
        // The list shows only once loading ends, and the short idle lets the adapter fill its
        // rows.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        idle(100);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, favorites.reloadData().size());   // handed back for the adapter, not added behind its back
        // Row 1 holds the favorite saved first (verses 2-4), so the later save is listed at row 0.
        View row = list.getChildAt(1);
        assertEquals("Genesis 1:2-4", ((TextView) row.findViewById(R.id.favorite_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.favorite_verse)).getText().toString()
                .startsWith("2 And the earth was waste and void;"));

        row.findViewById(R.id.share_favorite).performClick();
        Intent send = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://scripture-share.example/erv/1/1/2/4/"));

        row.findViewById(R.id.open_chapter_text).performClick();
        // The chapter is opened through the application, so the started intent is found on the
        // application's shadow, not on the favorites activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("FAVORITE", open.getStringExtra("INTENTID"));
        assertEquals(0, open.getIntExtra("chapterId", -1));
        MainActivity opened = startReader(open);
        assertEquals(0, ((androidx.viewpager2.widget.ViewPager2) opened.findViewById(R.id.pager)).getCurrentItem());

        // the row's delete icon
        list.getChildAt(0).findViewById(R.id.delete_favorite).performClick();
        idle(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, favorites(favorites).size());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The empty-state text stays hidden while one favorite remains.
        assertEquals(View.GONE, favorites.findViewById(R.id.no_favorites).getVisibility());

        // the menu's save shares them all, its delete removes them all after Yes
        shadowOf(favorites).clickMenuItem(R.id.save_favorites);
        Intent all = shadowOf(favorites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the all-favorites heading and a blank line, then each
        // remaining favorite.
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).startsWith(favorites.getString(R.string.all_favorites) + "\n\nGenesis 1:2-4"));
        shadowOf(favorites).clickMenuItem(R.id.delete_favorites);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_favorites).getVisibility());
        assertTrue(favorites(favorites).isEmpty());
    }
}
