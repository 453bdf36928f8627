/*
 * Robolectric tests for notes: the note dialog opened from the reader, and the notes screen that
 * lists, edits, shares, opens and deletes notes. Each result is checked in the views and also read
 * back through the DatabaseAccess singleton. Within a test, each step works on the rows left by
 * the step before it.
 */
package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class NoteTest extends AppTest {

    /**
     * The singleton is opened on every call before reading. The rows come back in the order
     * getNotes returns them, and the tests expect the note stored with "2000" first.
     */
    private static List<Note> notes() {
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        return db.getNotes();
    }

    @Test
    public void theNoteDialogSavesANoteOfThreeCharactersOrMore() {
        MainActivity reader = startReader();
        verse(reader, 0, 1).performClick();
        // The verse indexes start at zero, so tapping the second and fourth verses of chapter 0
        // saves a note with start 1 and end 3.
        verse(reader, 0, 3).performClick();

        reader.findViewById(R.id.note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.editNote);
        Button ok = dialog.findViewById(R.id.dialogOKbutton);
        assertFalse(ok.isEnabled());
        // An empty note starts with OK disabled and the add-note error shown. Two characters still
        // leave OK disabled.
        assertEquals(reader.getString(R.string.add_note), note.getError().toString());
        note.setText("ab");
        assertFalse(ok.isEnabled());
        // Cancel closes the dialog without writing a row.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(notes().isEmpty());

        reader.findViewById(R.id.note).performClick();
        // Each click opens a new dialog, so the views are looked up again in the latest one.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editNote)).setText("abc");
        ok = dialog.findViewById(R.id.dialogOKbutton);
        // Three characters is the smallest length that enables OK.
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals(reader.getString(R.string.note_saved), ShadowToast.getTextOfLatestToast());
        List<Note> saved = notes();
        assertEquals(1, saved.size());
        assertEquals("abc", saved.get(0).getNote());
        assertEquals(0, saved.get(0).getChapter());
        assertEquals(1, saved.get(0).getStartVerse());
        assertEquals(3, saved.get(0).getEndVerse());
    }

    @Test
    public void theNotesScreenEditsSharesOpensAndDeletes() throws Exception {
        DatabaseAccess db = DatabaseAccess.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // The verse arguments start at zero and are shown plus one: chapter 4 with verses 0 and 1
        // is listed as "Ruth 2:1-2", and chapter 0 with verse 2 as "Genesis 1:3".
        db.setNote(4, 0, 1, "1000", "Boaz' field");
        Thread.sleep(5);
        db.setNote(0, 2, 2, "2000", "light");

        ActivityController<NoteActivity> screen = Robolectric.buildActivity(NoteActivity.class).setup();
        assertEquals(screen.get().getString(R.string.menu_notes), screen.get().getSupportActionBar().getTitle().toString());
        ListView list = screen.get().findViewById(R.id.notes_list);
        // The list only becomes visible after it has loaded, so the test waits for that before
        // counting rows.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        idle(100);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Genesis 1:3", ((TextView) first.findViewById(R.id.note_title)).getText().toString());
        View second = list.getChildAt(1);
        assertEquals("Ruth 2:1-2", ((TextView) second.findViewById(R.id.note_title)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.note_verse)).getText().toString().startsWith("1 And Naomi had a kinsman"));
        assertEquals("Boaz' field", ((TextView) second.findViewById(R.id.note_note)).getText().toString());

        // edit: the dialog comes filled, and a note with an apostrophe is kept whole
        first.findViewById(R.id.edit_note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.editNote);
        assertEquals("light", text.getText().toString());
        text.setText("Moses' song");
        dialog.findViewById(R.id.dialogOKbutton).performClick();
        idle(100);
        // The apostrophe survives the round trip through the database and also appears in the
        // refreshed row.
        assertEquals("Moses' song", notes().get(0).getNote());
        assertEquals("Moses' song", ((TextView) list.getChildAt(0).findViewById(R.id.note_note)).getText().toString());

        list.getChildAt(0).findViewById(R.id.share_note).performClick();
        // The share opens a chooser, and the note text sits in its EXTRA_INTENT.
        Intent send = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Genesis 1:3\n\n3 And God said, Let there be light: and there was light.\n\nNotes: \n\nMoses' song\n\n"
                + "https://verse-reader.example/erv/1/1/3/3/", send.getStringExtra(Intent.EXTRA_TEXT));

        list.getChildAt(1).findViewById(R.id.open_chapter).performClick();
        // The open intent is read from the application's shadow, not the activity's, because the
        // application records that start.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("NOTE", open.getStringExtra("INTENTID"));
        assertEquals(4, open.getIntExtra("chapterId", -1));

        // The save menu item shares every note in one text, with each title followed by "My
        // notes:" and the note.
        shadowOf(screen.get()).clickMenuItem(R.id.save_notes);
        Intent all = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).contains("Ruth 2:1-2\n\n"));
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).contains("My notes:\n\nBoaz' field"));

        list.getChildAt(0).findViewById(R.id.delete_note).performClick();
        // After the longer idle, the deleted row is gone from both the adapter and the database.
        idle(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, notes().size());

        shadowOf(screen.get()).clickMenuItem(R.id.delete_notes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(notes().isEmpty());

        // The notes screen is paused before the reader takes the saved open intent, which shows
        // the chapter on page 4.
        screen.pause();
        MainActivity reader = startReader(open);
        assertEquals(4, ((androidx.viewpager2.widget.ViewPager2) reader.findViewById(R.id.pager)).getCurrentItem());
    }
}
