/*
 * Fills each row of a favorites list from a FavoriteItem, showing its title and its HTML-rendered
 * verse text, and wires up three row actions. When getView first inflates a row, it caches the
 * child views in a ViewHolder stored as the view's tag. It then applies a text size and a colour
 * scheme read from the default shared preferences, and recycled rows reuse that holder and keep
 * their first styling. The delete, share and open-chapter clicks each open DatabaseAccess, read or
 * change the favorite, and close it again. Delete only sends a "favorite_deleted" broadcast with
 * the row position, and the adapter's own list is left as it is.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Backed by the list passed to the constructor through ArrayAdapter, so getItem(position) reads
 * that same list.
 */
public class CustomFavoriteAdapter extends ArrayAdapter<FavoriteItem> implements View.OnClickListener{

    private ArrayList<FavoriteItem> dataSet;
    Context mContext;
    CustomFavoriteAdapter mAdapter;

    /**
     * Holds a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolder {
        TextView txtTitle, txtFullChapter;
        TextView txtVerse;
        ImageView delete, share, fullChapter;
    }

    /**
     * The layout id is also handed to ArrayAdapter, but getView is overridden and inflates rows
     * itself, so the superclass never builds a row.
     */
    public CustomFavoriteAdapter(ArrayList<FavoriteItem> data, Context context) {
        super(context, R.layout.row_item_favorite, data);
        this.dataSet = data;
        this.mContext = context;
    }
    @Override
    public void onClick(View v) {
        int position=(Integer) v.getTag();
        final FavoriteItem favoriteItem = getItem(position);
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        final FavoriteItem favoriteItem = getItem(position);
        final ViewHolder viewHolder;
        final View result;
        // Check if an existing view is being reused, otherwise inflate the view

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parent.getContext());

        // The stored size offset defaults to 6; the title gets 11 added and the verse text 10, so
        // the default gives 17 and 16.
        int currentTextSize = pref.getInt("CURRENT_TEXTSIZE", 6);

        // Only a freshly inflated row is sized and coloured, so a recycled convertView keeps the
        // styling it got when inflated and a changed preference shows only in newly inflated rows.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_favorite, parent, false);

            viewHolder.txtTitle = convertView.findViewById(R.id.favorite_title);
            viewHolder.txtVerse = convertView.findViewById(R.id.favorite_verse);
            viewHolder.txtFullChapter = convertView.findViewById(R.id.open_chapter_text);
            viewHolder.delete = convertView.findViewById(R.id.delete_favorite);
            viewHolder.share = convertView.findViewById(R.id.share_favorite);
            viewHolder.fullChapter = convertView.findViewById(R.id.open_chapter);
            viewHolder.txtTitle.setTextSize(currentTextSize+11);
            viewHolder.txtVerse.setTextSize(currentTextSize+10);

            //COLOR STYLE
            int colorPosition = pref.getInt("COLOR_POSITION", 0);
            // Scheme index: 0 or any unlisted value keeps the default pair, 1 uses the high pair,
            // 2 and 3 swap the default and high pairs so background and foreground trade places,
            // and 4 uses sepia. colorPrimary becomes the row background and colorPrimaryDark the
            // tint for all text and icons.
            int colorPrimary = ContextCompat.getColor(mContext, R.color.colorPrimary);
            int colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);
            if (colorPosition == 1) {
                colorPrimary = ContextCompat.getColor(mContext, R.color.colorHighPrimary);
                colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorHighPrimaryDark);
            } else if (colorPosition == 2) {
                colorPrimary = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);
                colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorPrimary);
            } else if (colorPosition == 3) {
                colorPrimary = ContextCompat.getColor(mContext, R.color.colorHighPrimaryDark);
                colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorHighPrimary);
            } else if (colorPosition == 4) {
                colorPrimary = ContextCompat.getColor(mContext, R.color.colorSepia);
                colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorSepiaDark);
            }

            //APPLY STYLE
            convertView.setBackgroundColor(colorPrimary);
            viewHolder.txtTitle.setTextColor(colorPrimaryDark);
            viewHolder.txtVerse.setTextColor(colorPrimaryDark);
            viewHolder.txtFullChapter.setTextColor(colorPrimaryDark);
            viewHolder.delete.setColorFilter(colorPrimaryDark);
            viewHolder.share.setColorFilter(colorPrimaryDark);
            viewHolder.fullChapter.setColorFilter(colorPrimaryDark);

            result=convertView;

            // The holder is stored as the tag so the else branch can cast it back; a recycled view
            // carrying any other tag would fail that cast.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Text and listeners are set on every call, outside the inflate branch, because a recycled
        // row must show and act on the item now at this position; each listener captures this
        // call's position and favoriteItem.
        viewHolder.txtTitle.setText(favoriteItem.getFavoriteTitle());
        // The favorite text holds HTML markup, which is rendered here as styled text.
        viewHolder.txtVerse.setText(Html.fromHtml(favoriteItem.getFavoriteText()));
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the favorite and closes the connection before broadcasting. Neither the
                // adapter's list nor the shown row changes here; the broadcast only carries the
                // position for whatever receives it.
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();
                databaseAccess.deleteFavorite(favoriteItem.getFavoriteId());
                databaseAccess.close();

                Intent intent = new Intent("favorite_deleted");
                intent.putExtra("position", position);
                mContext.sendBroadcast(intent);
            }
        });
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // The favorite's chapter id is looked up first and then turned into a list read as
                // book at index 0 and chapter at index 1. The connection is closed before the text
                // is built because only those two values are needed.
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();
                int chapterID = databaseAccess.getFavoriteChapterId(favoriteItem.getFavoriteId());
                List chapterAndBook = databaseAccess.getChapterAndBook(chapterID);
                databaseAccess.close();

                // The share text is the title, the verse text with its markup stripped by
                // toString, and a web path made of the version string, book, chapter, start verse
                // and end verse. Each verse number gets 1 added, so stored 0 and 2 become 1 and 3.
                String shareBody = favoriteItem.getFavoriteTitle() + "\n\n" + Html.fromHtml(favoriteItem.getFavoriteText()).toString() + "\n\nhttps://scripture-share.example/" + parent.getContext().getResources().getString(R.string.bible_version)+"/"+chapterAndBook.get(0)+"/"+chapterAndBook.get(1)+"/"+(favoriteItem.getStartVerse()+1)+"/"+(favoriteItem.getEndVerse()+1)+"/";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, favoriteItem.getFavoriteTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                // The chooser title is the localised share label followed by the favorite title.
                parent.getContext().startActivity(Intent.createChooser(shareIntent, parent.getContext().getResources().getString(R.string.share) + " " +favoriteItem.getFavoriteTitle()));
            }
        });
        viewHolder.fullChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same chapter lookup as share, then opens MainActivity marked with
                // INTENTID "FAVORITE", passing the book, the chapter and the verse range without
                // the +1 adjustment.
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                int chapterID = databaseAccess.getFavoriteChapterId(favoriteItem.getFavoriteId());
                List chapterAndBook = databaseAccess.getChapterAndBook(chapterID);
                Log.i("SCROLL", chapterID + "|" + chapterAndBook.get(0) + "|" + chapterAndBook.get(1) + "|" + favoriteItem.getStartVerse() + "|" + favoriteItem.getEndVerse());
                Intent intent = new Intent(mContext, MainActivity.class);
                // Required when starting an activity from a context that is not an Activity, which
                // mContext may be.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("INTENTID", "FAVORITE");
                intent.putExtra("chapterId", chapterID);
                // The list is raw, so its elements are typed Object; the Serializable cast selects
                // the matching putExtra overload and throws ClassCastException if an element is
                // not Serializable.
                intent.putExtra("book", (Serializable) chapterAndBook.get(0));
                intent.putExtra("chapter", (Serializable) chapterAndBook.get(1));
                intent.putExtra("startVerse", favoriteItem.getStartVerse());
                intent.putExtra("endVerse", favoriteItem.getEndVerse());

                mContext.startActivity(intent);

                databaseAccess.close();
            }
        });
        // Tapping the chapter text does exactly what tapping the open-chapter icon does; the two
        // bodies are copies, so a change to one must be made to the other.
        viewHolder.txtFullChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                int chapterID = databaseAccess.getFavoriteChapterId(favoriteItem.getFavoriteId());
                List chapterAndBook = databaseAccess.getChapterAndBook(chapterID);
                Log.i("SCROLL", chapterID + "|" + chapterAndBook.get(0) + "|" + chapterAndBook.get(1) + "|" + favoriteItem.getStartVerse() + "|" + favoriteItem.getEndVerse());
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("INTENTID", "FAVORITE");
                intent.putExtra("chapterId", chapterID);
                intent.putExtra("book", (Serializable) chapterAndBook.get(0));
                intent.putExtra("chapter", (Serializable) chapterAndBook.get(1));
                intent.putExtra("startVerse", favoriteItem.getStartVerse());
                intent.putExtra("endVerse", favoriteItem.getEndVerse());

                mContext.startActivity(intent);

                databaseAccess.close();
            }
        });
        // Return the completed view to render on screen
        return result;
    }
}
