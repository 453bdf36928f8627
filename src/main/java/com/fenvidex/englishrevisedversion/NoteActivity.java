/*
 * Shows every saved note as an animated list, with options to share all notes as plain text or
 * delete them all. On creation it applies the chosen colour scheme, then a background task reads
 * notes and their verses through DatabaseAccess into NoteItem rows for CustomNoteAdapter. Single
 * deletions arrive as a "note_deleted" broadcast that is received only between onResume and
 * onPause. Both delete paths slide a row out for 600 ms and only then remove it from the adapter.
 * The adapter, noteItems and animCount are shared by these callbacks, all of which run on the main
 * thread.
 */
package com.fenvidex.englishrevisedversion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//All notes activity
public class NoteActivity extends AppCompatActivity implements Serializable {

    /**
     * Backing list the adapter is created with in onCreate; the removal runnables look items up in
     * it by index.
     */
    ArrayList<NoteItem> noteItems;

    /**
     * Static, so it is replaced each time onCreate runs; the background task and the deletion
     * callbacks all reach the list through it.
     */
    private static CustomNoteAdapter adapter;
    ListView listView;
    TextView noResults;
    ProgressBar loading;
    /**
     * Counts finished slide-out animations during a delete-all, so the "all deleted" toast shows
     * only on the first one; it is reset to 0 before each delete-all.
     */
    int animCount;
    RelativeLayout bgNotes;

    //Receive broadcast when a note is deleted
    private final BroadcastReceiver Updated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The position defaults to 0 when the sender leaves it out, so the first row would be
            // animated and removed.
            int position = intent.getIntExtra("position", 0);
            removeListItem(getViewByPosition(position, listView), position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Hides the status bar before the layout is set; any NullPointerException from the
            // window lookup is caught and ignored.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException p) {
        }

        setContentView(R.layout.activity_note);

        listView = findViewById(R.id.notes_list);
        noResults = findViewById(R.id.no_notes);
        loading = findViewById(R.id.loading);
        bgNotes = findViewById(R.id.bgnotes);

        //To get shared preferences -  check which colour scheme being used
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Scheme codes: 0 or any unlisted value keeps the default colours, 1 high contrast, 2
        // dark, 3 dark high contrast, 4 sepia.
        int colorPosition = prefs.getInt("COLOR_POSITION", 0);
        int bgColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int textColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        //Set colour scheme
        if (colorPosition == 1) {  //high contrast
            bgColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 2) {  //dark
            bgColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            textColor = ContextCompat.getColor(this, R.color.colorPrimary);
        } else if (colorPosition == 3) {  //dark high contrast
            bgColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
        } else if (colorPosition == 4) {  //sepia
            bgColor = ContextCompat.getColor(this, R.color.colorSepia);
            textColor = ContextCompat.getColor(this, R.color.colorSepiaDark);
        }
        //Apply colours
        bgNotes.setBackgroundColor(bgColor);
        noResults.setTextColor(textColor);

        //dark or light menu icons?
        if (colorPosition == 2 || colorPosition == 3){
            // For the dark schemes the two colours are swapped back, so the action bar uses the
            // same dark background and light icons as the matching light scheme. Example: scheme 2
            // starts with bg = primaryDark and text = primary, and after the swap the bar is
            // primaryDark with a primary-tinted title, the same as scheme 0.
            int temp = textColor;
            textColor = bgColor;
            bgColor = temp;
        }
        //Work out icon color to be used for text
        String titleColorHex = String.format("%X", bgColor).substring(2);
        //Apply icon
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        // The same colour as the title text is used, so the back arrow matches it.
        if (backArrow != null) backArrow.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        //Change action bar colour
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(textColor));
        //Change toolbar text
        ab.setTitle(Html.fromHtml(("<font color=\"#" + titleColorHex + "\">" +
                "text" + "</font>").replace("text", getResources().getString(R.string.menu_notes))));

        noteItems = new ArrayList<>();

        adapter = new CustomNoteAdapter(noteItems, getApplicationContext());

        listView.setAdapter(adapter);

        // Notes are loaded off the main thread; the list stays hidden behind the spinner until
        // onPostExecute fills the adapter.
        new LoadDataTask().execute();
    }

    //Create menu top right
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submenu_notes, menu);

        return true;
    }

    //Top right menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.save_notes) {

            String noteToShare = "";

            List<Integer> chapterAndBook;

            List<Note> notes;

            DatabaseAccess databaseAccess =
                    DatabaseAccess.getInstance(getApplicationContext());
            databaseAccess.open();
            //Get all notes
            notes = databaseAccess.getNotes();

            noteToShare = getResources().getString(R.string.all_notes) + "\n\n";

            //Get all notes
            for (int i = 0; i < notes.size(); i++) {

                String reference;

                // Maps the note's stored chapter key to a pair: index 0 is the book number and
                // index 1 is the chapter number.
                chapterAndBook = databaseAccess.getChapterAndBook(notes.get(i).getChapter());

                // Verses are stored zero-based and shown one-based. Example: start 0 and end 2
                // give "Book 1:1-3", while start 4 and end 4 give "Book 1:5".
                if (notes.get(i).getStartVerse() == notes.get(i).getEndVerse()) {
                    reference = databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (notes.get(i).getStartVerse() + 1);
                } else {
                    reference = databaseAccess.getBook(chapterAndBook.get(0)) + " "
                            + chapterAndBook.get(1) + ":" + (notes.get(i).getStartVerse() + 1)
                            + "-" + (notes.get(i).getEndVerse() + 1);
                }

                int verseNumber = notes.get(i).getStartVerse();
                String verseToShow = "";
                // Joins every verse from start to end inclusive with no separator. An end before
                // the start leaves the text empty.
                while (verseNumber <= notes.get(i).getEndVerse()) {
                    verseToShow += databaseAccess.getVerse(chapterAndBook.get(0), chapterAndBook.get(1), verseNumber);
                    verseNumber++;
                }
                //create string containing scripture
                noteToShare += reference + "\n\n" + verseToShow + "\n\n"
                        + "My notes:\n\n" + notes.get(i).getNote() + "\n\n"
                        + "https://scripture.example/" + getResources().getString(R.string.bible_version)
                        + "/" + chapterAndBook.get(0) + "/" + chapterAndBook.get(1)
                        + "/" + (notes.get(i).getStartVerse() + 1) + "" + "/" + (notes.get(i).getEndVerse() + 1) + "/\n\n\n";
            }

            // Checks the character count against 500000 before handing the text to a share
            // chooser; longer text only produces a toast.
            if (noteToShare.length() < 500000) { //max 500kb

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.all_notes));
                sendIntent.putExtra(Intent.EXTRA_TEXT, noteToShare);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_save) + " " + getResources().getString(R.string.all_notes)));

            } else {

                // The division is done in ints before rounding. Example: 612345 characters show as
                // "(612kb)".
                showToast(getResources().getString(R.string.large_notes_1) + "(" + Math.round(noteToShare.length() / 1000) + "kb)\n" + getResources().getString(R.string.large_2));

            }

            // The database is closed on both branches, after all verse and book lookups have
            // finished.
            databaseAccess.close();

            return true;

        } else if (id == R.id.delete_notes) {

            AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.delete_all_notes));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    DatabaseAccess databaseAccess =
                            DatabaseAccess.getInstance(getApplicationContext());
                    databaseAccess.open();

                    // Notes are removed from the database first. The on-screen rows are then
                    // animated away one by one.
                    databaseAccess.deleteAllNotes();
                    databaseAccess.close();
                    animCount = 0;
                    int a = 0;
                    // The count does not change during this loop, because each removal is posted
                    // to run 600 ms later. So every row is animated, and each delayed runnable
                    // then removes the current first item.
                    while (a < adapter.getCount()) {
                        removeAllListItems(getViewByPosition(a, listView));
                        a++;
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            AlertDialog alert = builder.create();
            alert.show();
            // The dialog's buttons exist only after show(), so they are recoloured here, after the
            // dialog appears.
            Button btnNo = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    //Read through notes and put each one on a listview
    public ArrayList<NoteItem> reloadData() {
        // A new list is built and returned instead of filling noteItems, because this runs on the
        // background thread. The adapter is filled later on the main thread.
        ArrayList<NoteItem> noteItems2 = new ArrayList<>();

        List<Note> notes;

        List<Integer> chapterAndBook;

        // Accumulates the HTML for one note's passage, and is reset after each note.
        String display = "";

        DatabaseAccess databaseAccess =
                DatabaseAccess.getInstance(this);
        databaseAccess.open();

        notes = databaseAccess.getNotes();
        //Get all notes
        for (Note n :
                notes) {
            chapterAndBook = databaseAccess.getChapterAndBook(n.getChapter());
            int verse = n.getStartVerse();
            while (verse <= n.getEndVerse()) {
                String newLine = databaseAccess.getVerse(chapterAndBook.get(0), chapterAndBook.get(1), verse);
                String lineBreak = "";
                // A paragraph mark is stripped from the verse text and turned into an extra break
                // before that verse. The first verse of a passage goes through the first branch,
                // so it never gets that break.
                if (newLine.contains("¶")) {
                    newLine = newLine.replaceAll("¶", "");
                    lineBreak = "<br>";

                }
                //Show verse start verse number if part of passage
                if (display.equals("")) {
                    // Each verse gets a small superscript one-based number and ends with "<br>".
                    // Example: verse index 0 becomes "<sup><small>1</small></sup> text<br>".
                    display = "<sup><small>" + (verse + 1) + "</small></sup> " + newLine + "<br>";
                } else {
                    display = display + lineBreak + "<sup><small>" + (verse + 1) + "</small></sup> " + newLine + "<br>";
                }
                verse++;
            }
            //Remove line breaks at end
            display = display.substring(0, display.length() - 4);
            //Get scripture reference, eg Genesis 1:1-3
            String reference;
            if (n.getStartVerse() == n.getEndVerse()) {
                reference = databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (n.getStartVerse() + 1);
            } else {
                reference = databaseAccess.getBook(chapterAndBook.get(0)) + " "
                        + chapterAndBook.get(1) + ":" + (n.getStartVerse() + 1)
                        + "-" + (n.getEndVerse() + 1);
            }
            //Add each note to the list that is handed to the adapter
            noteItems2.add(new NoteItem(n.getId(), n.getChapter(), reference, display, n.getStartVerse(), n.getEndVerse(), n.getTimestamp(), n.getNote()));
            display = "";
        }
        databaseAccess.close();

        return noteItems2;
    }

    /**
     * Slides the row at position out to the right, then removes the matching item after the
     * animation. Once the animation ends, it shows either the list or the empty message.
     */
    protected void removeListItem(View v, final int position) {
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                showToastShort(getResources().getString(R.string.note_deleted));
                // This runs when the animation ends, while the item may still be in the adapter
                // until the posted removal runs. The count seen here can therefore include the row
                // being deleted.
                if (listView.getAdapter().getCount() == 0) {
                    //List is empty
                    noResults.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }else{
                    //List is not empty
                    noResults.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

            }
        });
        animation.setDuration(600);
        v.startAnimation(animation);
        //Remove the item once the animation has finished
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Takes the item at position from noteItems, the list the adapter was created
                // with, so the index is expected to match the row that was animated.
                adapter.remove(noteItems.get(position));
                adapter.notifyDataSetChanged();
            }
        }, animation.getDuration());
    }

    /**
     * Used once per row during delete-all. Each call removes index 0 instead of a given position,
     * because the rows before it have already gone by the time its runnable runs.
     */
    protected void removeAllListItems(View v) {
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                animCount++;
                if (animCount == 1) {
                    showToastShort(getResources().getString(R.string.all_notes_deleted));
                }
                // Every finished animation shows the empty state, since the whole table was
                // cleared before the animations started.
                noResults.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
        animation.setDuration(600);
        v.startAnimation(animation);
        //Remove the first item once the animation has finished
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(noteItems.get(0));
                adapter.notifyDataSetChanged();
            }
        }, animation.getDuration());
    }

    /**
     * Returns the on-screen child view for rows that are currently visible. For any other row it
     * asks the adapter to build a new view that is not attached to the list. Example: first
     * visible 5 with 4 children means rows 5 to 8 are visible, so pos 7 returns the child at index
     * 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void showToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is paired with the unregister in onPause. Deletion broadcasts sent while
        // this screen is paused are not received.
        registerReceiver(Updated, new IntentFilter("note_deleted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(Updated);
    }

    /**
     * Runs reloadData on a worker thread. onPreExecute and onPostExecute run on the main thread,
     * which is the only place the adapter and views are touched.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, List<NoteItem>> {
        @Override
        protected void onPreExecute() {
            //Show loading
            noResults.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // Empties the adapter before loading, so the rows are not listed twice when the
            // results are added.
            adapter.clear();
        }

        @Override
        protected List<NoteItem> doInBackground(Void... params) {
            return reloadData();
        }

        @Override
        protected void onPostExecute(List<NoteItem> itemList) {
            //Hide loading and display list or no results
            adapter.addAll(itemList);
            loading.setVisibility(View.GONE);
            // If no notes were found the list stays hidden, because onPreExecute set it to GONE,
            // and only the empty message is shown.
            if (adapter.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.VISIBLE);
            }
        }

    }
}
