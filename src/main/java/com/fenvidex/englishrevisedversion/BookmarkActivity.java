/*
 * Shows the saved bookmarks as a list, loads their verse text from the database on a background
 * task, and lets the user open, share or delete them. onCreate colours the screen from the
 * COLOR_POSITION preference, binds CustomBookmarkAdapter to the bookmarkItems list and starts
 * LoadDataTask, which calls reloadData and fills the adapter. Tapping a row sends the bookmark's
 * chapter, book and verse range to MainActivity. A single deletion arrives as a bookmark_deleted
 * broadcast from the adapter's delete button, received only while the activity is resumed. Single
 * and delete-all removal both slide the row out and drop the item from the adapter after a delay
 * equal to the 600 ms animation.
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
import android.util.Log;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookmarkActivity extends AppCompatActivity implements Serializable {

    /**
     * Backing list of the adapter. ArrayAdapter keeps this same list, so adapter.addAll, remove
     * and clear change it, and an index here matches the list position.
     */
    ArrayList<BookmarkItem> bookmarkItems;
    /**
     * Created in onCreate and shared by the item click, the delete-all dialog, the load task and
     * the removal callbacks.
     */
    private static CustomBookmarkAdapter adapter;
    TextView noResults;
    ProgressBar loading;
    RelativeLayout bgBookmarks;
    /**
     * Counts finished slide-out animations during one delete-all, so that the toast is shown only
     * once.
     */
    int animCount;
    ListView listView;

    /**
     * Gets the position the adapter broadcast after deleting that bookmark from the database, and
     * animates the matching row out. The position defaults to 0 if the extra is absent.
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

        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
            // Do Nothing
        }

        setContentView(R.layout.activity_bookmark);

        listView = findViewById(R.id.bookmarks_list);
        noResults = findViewById(R.id.no_bookmarks);
        loading = findViewById(R.id.loading);
        bgBookmarks = findViewById(R.id.bgbookmarks);

        //Set colours
        SharedPreferences colorSP = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 or any unlisted value keeps the default pair. 1 picks the colorHigh pair, 2 and 3 swap
        // the default and colorHigh pairs, and 4 picks the sepia pair.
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

        bgBookmarks.setBackgroundColor(colorPrimary);
        noResults.setTextColor(colorPrimaryDark);

        // Swapping back for schemes 2 and 3 gives the arrow, title and action bar the same pairing
        // as schemes 0 and 1. Only the page background and the empty-list text show the inversion.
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
        ColorDrawable colorDrawable = new ColorDrawable(colorPrimaryDark);

        ab.setBackgroundDrawable(colorDrawable);

        //Change actionbar text color
        String hex = String.format("%X", colorPrimary);
        hex = hex.substring(2);
        String html = String.format("<font color=\"#" + hex + "\">text</font>");

        // The localized title is put in place of the placeholder word after the font tag is built,
        // so the title is wrapped in that colour.
        ab.setTitle(Html.fromHtml(html.replace("text", getResources().getString(R.string.menu_bookmarks))));

        bookmarkItems = new ArrayList<>();
        adapter = new CustomBookmarkAdapter(bookmarkItems, getApplicationContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(adapterView.getContext());
                databaseAccess.open();

                // The clicked index is used on bookmarkItems directly. This works because that
                // list is the adapter's own data.
                int bookmarkChapter = databaseAccess.getBookmarkChapterId(bookmarkItems.get(pos).getBookmarkId());
                // Index 0 of the result is the book number and index 1 is the chapter number, as
                // the extras below read them.
                List<Integer> bookChapter = databaseAccess.getChapterAndBook(bookmarkChapter);
                Log.i("SCROLL", bookmarkChapter + "|" + bookChapter.get(0) + "|" + bookChapter.get(1) + "|" + bookmarkItems.get(pos).getStartVerse() + "|" + bookmarkItems.get(pos).getEndVerse());
                Intent intent = new Intent(adapterView.getContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("INTENTID", "BOOKMARK");
                intent.putExtra("chapterId", bookmarkChapter);
                intent.putExtra("book", bookChapter.get(0));
                intent.putExtra("chapter", bookChapter.get(1));
                // Verse bounds are passed as stored, 0-based, which is one less than the numbers
                // the rows display.
                intent.putExtra("startVerse", bookmarkItems.get(pos).getStartVerse());
                intent.putExtra("endVerse", bookmarkItems.get(pos).getEndVerse());
                adapterView.getContext().startActivity(intent);
                databaseAccess.close();
            }
        });
        new LoadDataTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.submenu_bookmarks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.save_bookmarks) {
            DatabaseAccess databaseAccess = DatabaseAccess.getInstance(getApplicationContext());
            databaseAccess.open();
            // Builds one plain-text block from every bookmark: a reference line, then a link built
            // from the version string, book, chapter and 1-based verse bounds.
            List<Bookmark> bookmarkList = databaseAccess.getBookmarks();
            String bookmarksText = getResources().getString(R.string.all_bookmarks) + "\n\n";
            for (int i = 0; i < bookmarkList.size(); i++) {
                List<Integer> chapterAndBook = databaseAccess.getChapterAndBook(bookmarkList.get(i).getChapter());
                // Verses are stored 0-based, so a start of 2 and an end of 4 read as 3-5. A
                // single-verse bookmark shows only its start, for example 3.
                String verseRef = bookmarkList.get(i).getStartVerse() == bookmarkList.get(i).getEndVerse()
                        ? databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (bookmarkList.get(i).getStartVerse() + 1)
                        : databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":"
                        + (bookmarkList.get(i).getStartVerse() + 1) + "-" + (bookmarkList.get(i).getEndVerse() + 1);
                String verse = "";
                for (int j = bookmarkList.get(i).getStartVerse(); j <= bookmarkList.get(i).getEndVerse(); j++) {
                    verse += databaseAccess.getVerse(chapterAndBook.get(0), chapterAndBook.get(1), j);
                }
                bookmarksText += verseRef + "\nhttps://bible-site.example/" + getResources().getString(R.string.bible_version) + "/" + chapterAndBook.get(0) + "/" + chapterAndBook.get(1) + "/" + (bookmarkList.get(i).getStartVerse() + 1) + "/" + (bookmarkList.get(i).getEndVerse() + 1) + "/\n\n";
            }

            // Text of 500000 characters or more is not shared. The toast reports its size as
            // length/1000 in integer division, so 612345 characters show as 612kb.
            if (bookmarksText.length() < 500000) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.all_bookmarks));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, bookmarksText);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_save) + " " + getResources().getString(R.string.all_bookmarks)));
            } else {
                // Notify user that this is too large
                showToast(getResources().getString(R.string.large_bookmarks_1) + "(" + Math.round(bookmarksText.length() / 1000) + "kb)\n" + getResources().getString(R.string.large_2));
            }
            databaseAccess.close();
            return true;
        } else if (id == R.id.delete_bookmarks) {
            // Bookmarks are deleted from the database only after the user confirms. The rows are
            // then animated out once for each adapter entry.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialog.setMessage(getResources().getString(R.string.delete_all_bookmarks));
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseAccess databaseAccess = DatabaseAccess.getInstance(getApplicationContext());
                    databaseAccess.open();
                    databaseAccess.deleteAllBookmarks();
                    databaseAccess.close();
                    // Reset so that only the first finished animation of this delete-all shows the
                    // toast.
                    animCount = 0;
                    // Each removal is posted with a delay, so adapter.getCount keeps its starting
                    // value for the whole loop.
                    for(int i = 0; i < adapter.getCount(); i++) {
                        removeAllListItems(getViewByPosition(i, listView));
                    }
                }
            });

            alertDialog.setNegativeButton(android.R.string.no, null);
            AlertDialog dialog = alertDialog.create();
            dialog.show();

            // AlertDialog creates its buttons only once shown, so their colours are set after
            // show.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            return true;
        } else {
        return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs on LoadDataTask's background thread and reads every bookmark. It builds an HTML body in
     * which each verse gets a superscript 1-based number and a trailing line break tag, plus a
     * reference label.
     */
    public ArrayList<BookmarkItem> reloadData()
    {
        ArrayList<BookmarkItem> items = new ArrayList<>();
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(this);
        databaseAccess.open();
        List<Bookmark> bookmarkList = databaseAccess.getBookmarks();
        for(Bookmark row : bookmarkList) {
            List<Integer> chapterAndBook = databaseAccess.getChapterAndBook(row.getChapter());
            int verseLength = row.getEndVerse();
            String verse = "";
            for (int i = row.getStartVerse(); i <= verseLength; i++) {
                String temp = databaseAccess.getVerse(chapterAndBook.get(0),chapterAndBook.get(1), i);

                String pLine = "";

                // The pilcrow marks the start of a paragraph. It is removed, and on any verse but
                // the first an extra line break is put before that verse.
                if (temp.contains("¶")) {
                    pLine = "<br>";
                    temp = temp.replaceAll("¶", "");
                }

                if(verse.equals("")) {
                    verse = "<sup><small>" + (i+1) + "</small></sup> "+ temp + "<br>";
                } else {
                    verse = verse + pLine + "<sup><small>" + (i+1) + "</small></sup> "+ temp + "<br>";
                }
            }
            // Cuts the last four characters, the final verse's trailing line break, so the body
            // does not end on an empty line.
            verse = verse.substring(0, verse.length() - 4);

            String verseRef = row.getStartVerse() == row.getEndVerse()
                    ? databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) +
                            ":" + (row.getStartVerse() + 1) :
                    databaseAccess.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1)
                            + ":" + (row.getStartVerse()+1) + "-" + (row.getEndVerse() + 1);

            // The bookmark id is kept so the item click and the adapter's delete button can reach
            // the database row.
            items.add(new BookmarkItem(row.getId(), verseRef, verse, row.getStartVerse(),
                    row.getEndVerse()));
        }

        databaseAccess.close();
        return items;
    }

    /**
     * Hides everything and clears the adapter, loads off the UI thread, then shows either the list
     * or the empty message.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, List<BookmarkItem>> {

        @Override
        protected void onPreExecute() {
            noResults.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // Clearing also empties bookmarkItems, since it is the adapter's list.
            adapter.clear();
        }

        @Override
        protected List<BookmarkItem> doInBackground(Void... params) {
            return reloadData();
        }

        @Override
        protected void onPostExecute(List<BookmarkItem> result) {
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
     * Slides the given row out over 600 ms. Once that time has passed, it removes bookmarkItems at
     * the position the adapter broadcast.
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
                showToastShort(getResources().getString(R.string.bookmark_deleted));

                // Shows the empty message when no items remain, otherwise keeps the list visible.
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
        // The removal waits for the animation's duration so that the row stays in the list while
        // it slides out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(bookmarkItems.get(position));
                adapter.notifyDataSetChanged();
            }
        }, anim.getDuration());
    }

    /**
     * Delete-all calls this once per row. Each call removes whatever item is at index 0 after the
     * delay, so the list shrinks from the front whichever row v shows.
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
                // animCount rises on each finished animation in this delete-all, and only the
                // first shows the toast, so n rows give one toast.
                animCount++;
                if (animCount == 1) {
                    showToastShort(getResources().getString(R.string.all_bookmarks_deleted));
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
                adapter.remove(bookmarkItems.get(0));
                adapter.notifyDataSetChanged();
            }
        }, anim.getDuration());
    }

    /**
     * Rows on screen are the ListView's children, offset by the first visible position. For
     * example, if the first visible position is 5 and there are 4 children, rows 5 to 8 are
     * covered, so pos 7 is child 2. Any other position gets a fresh view from the adapter that is
     * not attached to the list.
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
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so deletions broadcast while the activity is paused are
        // not animated here. onPause unregisters it, pairing each register call.
        registerReceiver(Updated, new IntentFilter("bookmark_deleted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(Updated);
    }

}
