/*
 * Binds each BookmarkItem to a row that shows its title in the user's colour scheme and text size,
 * with a delete icon and an open_chapter icon. getView inflates a row only when no recycled view
 * is given, and caches the row's views in a ViewHolder tag. The delete icon removes the bookmark
 * from the database and broadcasts bookmark_deleted with the row position. BookmarkActivity
 * receives that broadcast and removes the item from the list.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class CustomBookmarkAdapter extends ArrayAdapter<BookmarkItem> implements View.OnClickListener{

    private int lastPosition = -1;

    private ArrayList<BookmarkItem> dataSet;
    Context mContext;
    CustomBookmarkAdapter mAdapter;

    /**
     * Holds a row's views so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView txtTitle;
        ImageView delete;
        ImageView fullChapter;
    }

    public CustomBookmarkAdapter(ArrayList<BookmarkItem> data, Context context) {
        super(context, R.layout.row_item_bookmark, data);
        // The given list is kept as this ArrayAdapter's data, so the caller's list changes with
        // add, remove and clear.
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        BookmarkItem dataModel = getItem(position);

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        final BookmarkItem bookmarkItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
        // Stored size step, 6 when unset. It is added to 11 below, which gives 17 sp by default.
        int textsizePosition = settings.getInt("CURRENT_TEXTSIZE", 6);

        final View result;

        // Text size and colours are set only when a row is first inflated. A recycled row keeps
        // what it got then, so a preference change shows only on newly inflated rows.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_bookmark, parent, false);
            viewHolder.txtTitle = convertView.findViewById(R.id.bookmark_title);
            viewHolder.delete = convertView.findViewById(R.id.delete_bookmark);
            viewHolder.fullChapter = convertView.findViewById(R.id.open_chapter);

            //Change text sizing
            int textSize = 11;
            viewHolder.txtTitle.setTextSize(textsizePosition + textSize);

            //Set colors
            int colorPosition = settings.getInt("COLOR_POSITION", 0);

            //Initialize the colour of the menu
            int colorPrimary = ContextCompat.getColor(mContext, R.color.colorPrimary);
            int colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);

            //Change the colour of the menu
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

            convertView.setBackgroundColor(colorPrimary);
            viewHolder.txtTitle.setTextColor(colorPrimaryDark);
            viewHolder.delete.setColorFilter(colorPrimaryDark);
            viewHolder.fullChapter.setColorFilter(colorPrimaryDark);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // The title and the delete listener are reset on every bind, because a recycled row may
        // now show a different item and position.
        viewHolder.txtTitle.setText(bookmarkItem.getBookmarkTitle());
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the database row is deleted here. The activity's receiver removes the list
                // item, using the broadcast position.
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();
                databaseAccess.deleteBookmark(bookmarkItem.getBookmarkId());
                databaseAccess.close();
                Intent intent = new Intent("bookmark_deleted");
                intent.putExtra("position", position);
                mContext.sendBroadcast(intent);
            }
        });
        return result;
    }
}
