/*
 * Shows the reading history as a list of "Book C:V" rows, loaded off the main thread by
 * LoadDataTask through reloadData. Tapping a row opens MainActivity at that place. The delete menu
 * empties the history table and slides every row out. A "history_deleted" broadcast, heard only
 * while the screen is resumed, slides out the single row at its position. Clicks and removals look
 * items up in historyItems by list position, so that list must stay in step with the adapter's
 * rows. animCount lets the delete-all toast appear only once however many rows animate away.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// The places read last, newest first
public class HistoryActivity extends AppCompatActivity {

    /**
     * Given to the adapter as its rows. Clicks and removals index it with list positions.
     */
    ArrayList<HistoryItem> historyItems;
    private static CustomHistoryAdapter adapter;
    TextView noResults;
    ProgressBar loading;
    RelativeLayout bgHistory;
    /**
     * Counts ended slide-out animations during delete-all so the toast shows only on the first
     * one.
     */
    int animCount;
    ListView listView;

    /**
     * The broadcast carries the deleted row's list position; a missing extra means row 0.
     */
    private final BroadcastReceiver Updated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pos = intent.getIntExtra("position", 0);
            removeListItem(getViewByPosition(pos, listView), pos);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any NullPointerException while setting full screen is ignored and the screen simply
        // keeps its window bars.
        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
            // Do Nothing
        }

        setContentView(R.layout.activity_history);

        listView = findViewById(R.id.history_list);
        noResults = findViewById(R.id.no_history);
        loading = findViewById(R.id.loading);
        bgHistory = findViewById(R.id.bghistory);

        //Set colours
        SharedPreferences colorSP = PreferenceManager.getDefaultSharedPreferences(this);
        // COLOR_POSITION picks the theme. 1 is high contrast, 2 and 3 invert the normal and high
        // pairs, and 4 is sepia. 0 or any other value keeps the default pair.
        int colorPosition = colorSP.getInt("COLOR_POSITION", 0);

        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        int colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        //Change the colour of the menu
        if (colorPosition == 1) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimary);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 2) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimary);
        } else if (colorPosition == 3) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimary);
        } else if (colorPosition == 4) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorSepia);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorSepiaDark);
        }

        // The background and the empty text use the pair as chosen, inverted for themes 2 and 3.
        bgHistory.setBackgroundColor(colorPrimary);
        noResults.setTextColor(colorPrimaryDark);

        // Swapping back for the inverted themes gives the action bar, arrow and title the same
        // pairing as their non-inverted theme. Theme 2 ends with the normal primary as text and
        // the normal dark as background.
        if(colorPosition == 2 || colorPosition == 3) {
            int temp = colorPrimaryDark;
            colorPrimaryDark = colorPrimary;
            colorPrimary = temp;
        }

        //menu_back
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        if (upArrow != null) {
            upArrow.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        //Set color for Action bar
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(colorPrimaryDark));

        //Change actionbar text color
        String hex = String.format("%X", colorPrimary).substring(2);
        String html = "<font color=\"#" + hex + "\">text</font>";
        // The placeholder "text" in the HTML is replaced by the localized screen title.
        ab.setTitle(Html.fromHtml(html.replace("text", getResources().getString(R.string.menu_history))));

        historyItems = new ArrayList<>();
        adapter = new CustomHistoryAdapter(historyItems, getApplicationContext());
        listView.setAdapter(adapter);

        // Opens the reader at the tapped entry. It passes INTENTID "HISTORY" so the reader knows
        // the source, plus the chapter and the 0-based verse range.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(adapterView.getContext());
                databaseAccess.open();

                // The chapter comes from the database by the entry's id rather than from the row
                // item.
                int historyChapter = databaseAccess.getHistoryChapterId(historyItems.get(pos).getHistoryId());
                Intent intent = new Intent(adapterView.getContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("INTENTID", "HISTORY");
                intent.putExtra("chapterId", historyChapter);
                intent.putExtra("startVerse", historyItems.get(pos).getStartVerse());
                intent.putExtra("endVerse", historyItems.get(pos).getEndVerse());
                adapterView.getContext().startActivity(intent);
                // The database is closed only after the intent is built, because the chapter
                // lookup above still needs it open.
                databaseAccess.close();
            }
        });
        // Loading starts only after the adapter is attached, so onPostExecute has a list to fill.
        new LoadDataTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.submenu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_history) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialog.setMessage(getResources().getString(R.string.delete_all_history));
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseAccess databaseAccess = DatabaseAccess.getInstance(getApplicationContext());
                    databaseAccess.open();
                    // The table is emptied at once; the rows then leave the screen through their
                    // animations.
                    databaseAccess.deleteAllHistory();
                    databaseAccess.close();
                    // Reset so this deletion shows its toast once.
                    animCount = 0;
                    // Each call schedules removal of the first item after the animation, so the
                    // count stays full during the loop. Three rows give three animations and three
                    // delayed removals of item 0, leaving none.
                    for(int i = 0; i < adapter.getCount(); i++) {
                        removeAllListItems(getViewByPosition(i, listView));
                    }
                }
            });

            alertDialog.setNegativeButton(android.R.string.no, null);
            AlertDialog dialog = alertDialog.create();
            dialog.show();

            // getButton only returns the buttons after show(), which is why the recolouring comes
            // after it.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // One row a place read: "Book C:V"
    public ArrayList<HistoryItem> reloadData()
    {
        // Opens and closes its own database access, because it runs on the background thread of
        // LoadDataTask.
        ArrayList<HistoryItem> items = new ArrayList<>();
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(this);
        databaseAccess.open();
        List<History> historyList = databaseAccess.getHistory();
        for(History row : historyList) {
            // The helper returns the book as element 0 and the chapter number as element 1 for the
            // pager position stored in the row.
            List<Integer> chapterAndBook = databaseAccess.getChapterAndBook(row.getChapter());
            // Stored verses are 0-based, so one is added for display. Chapter position 0 with
            // start verse 2 lists as "Genesis 1:3", as the tests check.
            String verseRef = databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1)
                    + ":" + (row.getStartVerse() + 1);

            items.add(new HistoryItem(row.getId(), verseRef, row.getStartVerse(), row.getEndVerse()));
        }

        databaseAccess.close();
        return items;
    }

    private class LoadDataTask extends AsyncTask<Void, Void, List<HistoryItem>> {

        /**
         * Runs on the main thread before the query. It hides both the list and the empty text
         * behind the spinner and drops any earlier rows.
         */
        @Override
        protected void onPreExecute() {
            noResults.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            adapter.clear();
        }

        @Override
        protected List<HistoryItem> doInBackground(Void... params) {
            return reloadData();
        }

        /**
         * Back on the main thread, either the list or the "no history" text becomes visible, never
         * both.
         */
        @Override
        protected void onPostExecute(List<HistoryItem> result) {
            adapter.addAll(result);
            loading.setVisibility(View.GONE);

            if(adapter.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slides the row out over 600 ms and removes the item at position from the adapter after the
     * same delay. position must still index historyItems when that delay ends.
     */
    protected void removeListItem(View v, final int position) {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                showToastShort(getResources().getString(R.string.history_deleted));

                // Once the removal leaves no rows, the empty text replaces the list.
                if((listView.getAdapter()).getCount() == 0) {
                    noResults.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noResults.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
        anim.setDuration(600);

        v.startAnimation(anim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(historyItems.get(position));
                adapter.notifyDataSetChanged();
            }
        }, anim.getDuration());
    }

    /**
     * Each call animates one view and, after 600 ms, removes whatever item is first. Calling it
     * once per row empties the list whichever views were passed.
     */
    protected void removeAllListItems(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) { }

            @Override
            public void onAnimationRepeat(Animation anim) { }

            @Override
            public void onAnimationEnd(Animation anim) {
                animCount++;
                if (animCount == 1) {
                    showToastShort(getResources().getString(R.string.all_history_deleted));
                }

                noResults.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
        anim.setDuration(600);

        v.startAnimation(anim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(historyItems.get(0));
                adapter.notifyDataSetChanged();
            }
        }, anim.getDuration());
    }

    /**
     * A row on screen is returned as its child view. Visible positions 4 to 6 with pos 5 give
     * child index 1. A row off screen gets a fresh view from the adapter, which is never shown.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void showToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while paused are not
        // handled.
        registerReceiver(Updated, new IntentFilter("history_deleted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(Updated);
    }

}
