/*
 * Shows the user's saved favorite verse ranges in a list, lets them share all of them as one
 * plain-text message, and deletes either one row or all rows with a slide-out animation. onCreate
 * colors the screen from a saved color choice and starts LoadDataTask, which calls reloadData on a
 * background thread to turn each stored favorite into a reference and HTML text before handing the
 * items to the adapter. Single-row deletions arrive as a "favorite_deleted" broadcast that is
 * listened for only between onResume and onPause. Both delete paths animate a row first and then
 * remove the adapter item once the 600 ms animation has had time to finish.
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
import android.view.MenuInflater;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends AppCompatActivity implements Serializable {

    /**
     * The list given to the adapter's constructor; the delayed removals index into it by position.
     */
    ArrayList<FavoriteItem> favoriteItems;
    private static CustomFavoriteAdapter adapter;

    ListView listView;
    TextView noResults;
    ProgressBar loading;
    RelativeLayout bgFavorites;
    /**
     * Counts finished slide-out animations during delete-all, so the "all deleted" toast is shown
     * once however many rows are animated.
     */
    int animCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException ignored){

        }

        // Obtain theme color
        int colorPrimary, colorPrimaryDark;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Position 0, or any value not matched below, keeps the default colors; 2 and 3 swap the
        // primary and dark pair of the default and high palettes, and 4 selects sepia.
        int colorPosition = preferences.getInt("COLOR_POSITION", 0);
        colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        if (colorPosition == 1){
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimary);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 2){
            colorPrimary = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimary);
        } else if (colorPosition == 3){
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimary);
        } else if (colorPosition == 4){
            colorPrimary = ContextCompat.getColor(this, R.color.colorSepia);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorSepiaDark);
        }

        // Set theme color for screen
        setContentView(R.layout.activity_favorite);
        listView = findViewById(R.id.favorites_list);
        noResults = findViewById(R.id.no_favorites);
        loading = findViewById(R.id.loading);
        bgFavorites = findViewById(R.id.bgfavorites);
        bgFavorites.setBackgroundColor(colorPrimary);
        noResults.setTextColor(colorPrimaryDark);

        // Positions 2 and 3 swapped the pair for the background and empty-text colors; swapping
        // back here gives the action bar and arrow the same colors as the unswapped palettes.
        if (colorPosition == 2 || colorPosition == 3){
            int color = colorPrimary;
            colorPrimary = colorPrimaryDark;
            colorPrimaryDark = color;
        }

        // Action bar back button
        Drawable upArrow;
        upArrow = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        if (upArrow != null) {
            upArrow.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(colorPrimaryDark));
        CharSequence title = "text";
        // For an opaque color the format gives eight hex digits, e.g. 0xFF3F51B5 gives "FF3F51B5",
        // and dropping the alpha digits leaves "#3F51B5" for the HTML font tag.
        String hex = "#" + String.format("%X", colorPrimary).substring(2);
        // The placeholder "text" is swapped for the localized title, so the action bar title is
        // drawn in the primary color.
        CharSequence coloredString = Html.fromHtml(("<font color=\"" + hex + "\">" + title + "</font>").replace(title, getResources().getString(R.string.menu_favorites)));
        actionBar.setTitle(coloredString);

        favoriteItems = new ArrayList<FavoriteItem>();
        adapter = new CustomFavoriteAdapter(favoriteItems, getApplicationContext());
        listView.setAdapter(adapter);

        // The database is read off the main thread; the list stays hidden behind the progress bar
        // until onPostExecute fills the adapter.
        new LoadDataTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.submenu_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.save_favorites:

                DatabaseAccess access = DatabaseAccess.getInstance(getApplicationContext());
                access.open();

                // Every favorite is read and formatted while the database is open, and access is
                // closed only after the size check below.
                final List<Favorite> favorites = access.getFavorites();

                String verseRef, verseText, parsed_text = "";
                List<Integer> chapterAndBook;
                int startVerse, endVerse;

                parsed_text = getResources().getString(R.string.all_favorites) + "\n\n";

                for (int k = 0; k < favorites.size(); k++){
                    // Index 0 of the result is the book id passed to getBook, and index 1 is the
                    // chapter number shown in the reference.
                    chapterAndBook = access.getChapterAndBook(favorites.get(k).getChapter());

                    // Verses are stored zero-based and shown one-based: start 2 and end 2 gives
                    // "Book 3:3", while start 2 and end 4 gives "Book 3:3-5".
                    if (favorites.get(k).getStartVerse() == favorites.get(k).getEndVerse()) {
                        verseRef = access.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (favorites.get(k).getStartVerse() + 1);
                    } else {
                        verseRef = access.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (favorites.get(k).getStartVerse() + 1) + "-" + (favorites.get(k).getEndVerse() + 1);
                    }

                    startVerse = favorites.get(k).getStartVerse();
                    endVerse = favorites.get(k).getEndVerse();
                    verseText = "";

                    // The bounds are inclusive, so verse texts from start to end are joined with
                    // nothing between them.
                    for (int i = startVerse; i <= endVerse; i++) {
                        verseText += access.getVerse(chapterAndBook.get(0), chapterAndBook.get(1), i);
                    }

                    // Each entry is the reference, the verse text and a share link built from the
                    // version string, the book id, the chapter and the one-based verse bounds,
                    // followed by blank lines that separate it from the next entry.
                    String entry = verseRef + "\n\n" + verseText + "\n\nhttps://verses.example/" + getResources().getString(R.string.bible_version) + "/" + chapterAndBook.get(0) + "/" + chapterAndBook.get(1) + "/" + (favorites.get(k).getStartVerse() + 1) + "/" + (favorites.get(k).getEndVerse() + 1) + "/\n\n\n";
                    parsed_text += entry;
                }

                // Text of 500000 characters or more is not sent; the user is told its size
                // instead.
                if (parsed_text.length() < 500000) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.all_favorites));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, parsed_text);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_save) + " " + getResources().getString(R.string.all_favorites)));
                } else {
                    // Integer division gives whole thousands of characters, e.g. 612345 characters
                    // is shown as "612kb".
                    showToast(getResources().getString(R.string.large_favorites_1) + "(" + Math.round(parsed_text.length() / 1000 ) + "kb)\n" + getResources().getString(R.string.large_2));
                }

                access.close();

                return true;

            case R.id.delete_favorites:
                AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this, R.style.MyDialogTheme);
                builder.setMessage(getResources().getString(R.string.delete_all_favorites));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int which) {
                        // The rows are deleted from storage before any animation starts, so the
                        // list on screen only catches up with data that is already gone.
                        DatabaseAccess access = DatabaseAccess.getInstance(getApplicationContext());
                        access.open();
                        access.deleteAllFavorites();
                        access.close();

                        animCount = 0;
                        // Removals are posted 600 ms later, so getCount stays the same during this
                        // loop and every row is animated.
                        for (int i = 0; i < adapter.getCount(); i++)
                        {
                            View row = getViewByPosition(i, listView);
                            removeAllListItems(row);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Runs on the background thread of LoadDataTask and opens and closes its own database access,
     * turning each favorite into a FavoriteItem with a reference and HTML verse text.
     */
    public ArrayList<FavoriteItem> reloadData(){
        ArrayList<FavoriteItem> items = new ArrayList<>();
        FavoriteItem item;
        DatabaseAccess access = DatabaseAccess.getInstance(this);
        access.open();

        List<Integer> chapterAndBook;
        String verse, formatted_verse, lineBreak, verseRef;

        List<Favorite> favorites = access.getFavorites();

        for (Favorite favorite : favorites) {
            chapterAndBook = access.getChapterAndBook(favorite.getChapter());
            lineBreak = "";
            formatted_verse = "";

            // Each verse is prefixed by its one-based number in small superscript and ends with a
            // line break.
            for (int i = favorite.getStartVerse(); i <= favorite.getEndVerse(); i++) {
                verse = access.getVerse(chapterAndBook.get(0), chapterAndBook.get(1), i);
                // A verse containing the paragraph mark has the mark removed and gets an extra
                // break before it, but only if it is not the first verse of the range.
                if (verse.contains("¶")) {
                    verse = verse.replaceAll("¶", "");
                    lineBreak = "<br>";
                } else {
                    lineBreak = "";
                }
                if (formatted_verse.equals("")) {
                    formatted_verse = "<sup><small>" + (i + 1) + "</small></sup> " + verse + "<br>";
                } else {
                    formatted_verse = formatted_verse + lineBreak + "<sup><small>" + (i + 1) + "</small></sup> " + verse + "<br>";
                }
            }
            // Drops the final "<br>" (four characters); this needs at least one verse, that is a
            // start no greater than the end, or the string is empty and substring fails.
            formatted_verse = formatted_verse.substring(0, formatted_verse.length() - 4);

            if (favorite.getStartVerse() == favorite.getEndVerse()) {
                verseRef = access.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (favorite.getStartVerse() + 1);
            }
            else {
                verseRef = access.getBook(chapterAndBook.get(0)) + " " + chapterAndBook.get(1) + ":" + (favorite.getStartVerse() + 1) + "-" + (favorite.getEndVerse() + 1);
            }

            item = new FavoriteItem(favorite.getId(), verseRef, formatted_verse, favorite.getStartVerse(), favorite.getEndVerse());

            items.add(item);
        }

        access.close();

        return items;
    }

    /**
     * Slides the given row out over 600 ms and removes the item at position from the adapter after
     * the same delay, so the row disappears from the data only once it has slid off screen.
     */
    protected void removeListItem(View view, final int position) {
        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showToastShort(getResources().getString(R.string.favorite_deleted));
                // Shows the empty message instead of the list when no rows remain.
                if (listView.getAdapter().getCount() == 0){
                    noResults.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noResults.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
        anim.setDuration(600);
        view.startAnimation(anim);

        // The delay matches the animation duration, so the item is removed and the list redrawn
        // about when the slide ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(favoriteItems.get(position));
                adapter.notifyDataSetChanged();
            }

        }, anim.getDuration());
    }

    /**
     * Called once per row during delete-all; each call slides its row out and, after the delay,
     * removes whatever item is first, so n calls empty an n-item list.
     */
    protected void removeAllListItems(View view) {
        Animation anim = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                animCount +=1;
                // Every row's animation ends here, so only the first end shows the toast; all of
                // them set the empty state.
                if (animCount == 1) {
                    showToastShort(getResources().getString(R.string.all_favorites_deleted));
                }
                noResults.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
        anim.setDuration(600);
        view.startAnimation(anim);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.remove(favoriteItems.get(0));
                adapter.notifyDataSetChanged();
            }

        }, anim.getDuration());
    }

    /**
     * Returns the row view on screen for a visible position, or a new detached view built by the
     * adapter for a position outside the visible range.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = (firstListItemPosition + listView.getChildCount() - 1);

        // E.g. with the first visible position 5 and 4 children, positions 5 to 8 map to child
        // indices 0 to 3, so position 7 is child 2.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Runs reloadData off the main thread and updates the views only in the pre- and post-execute
     * callbacks, which run on the main thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, List<FavoriteItem>> {
        @Override
        protected void onPreExecute() {
            noResults.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // Clearing first means a reload never shows old rows mixed with new ones.
            adapter.clear();
        }
        @Override
        protected List<FavoriteItem> doInBackground(Void... params) {
            return reloadData();
        }
        @Override
        protected void onPostExecute(List<FavoriteItem> favoriteItems) {
            adapter.addAll(favoriteItems);
            loading.setVisibility(View.GONE);
            // With no favorites, the progress bar is replaced by the empty message and the list
            // stays hidden.
            if (adapter.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private final BroadcastReceiver Updated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position of the deleted row is read from the broadcast; it falls back to 0 if
            // the extra is missing.
            int position = intent.getIntExtra("position", 0);
            View row = getViewByPosition(position, listView);
            removeListItem(row, position);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so single-row deletions are applied only
        // while this screen is in the foreground.
        registerReceiver(Updated,  new IntentFilter("favorite_deleted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(Updated);
    }
}
