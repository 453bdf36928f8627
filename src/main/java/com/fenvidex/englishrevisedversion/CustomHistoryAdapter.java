/*
 * Fills each row of a history list from a HistoryItem, showing its title along with a delete icon
 * and an open-chapter icon. getView inflates a row once, caches its views in a ViewHolder kept as
 * the row's tag, and applies a text size and colour scheme read from the default shared
 * preferences. Recycled rows reuse the holder and keep that first styling. Delete removes the
 * entry through DatabaseAccess and sends a "history_deleted" broadcast with the row position,
 * leaving the adapter's list unchanged.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class CustomHistoryAdapter extends ArrayAdapter<HistoryItem> implements View.OnClickListener{
    private ArrayList<HistoryItem> dataSet;
    Context mContext;
    CustomHistoryAdapter mAdapter;

    /**
     * The fullChapter icon is looked up and tinted, but this adapter attaches no click listener to
     * it.
     */
    private static class ViewHolder {
        TextView txtTitle;
        ImageView delete, fullChapter;
    }

    /**
     * The data list is handed to ArrayAdapter, so getItem reads it directly; deleting an entry
     * does not remove it from this list.
     */
    public CustomHistoryAdapter(ArrayList<HistoryItem> data, Context context) {
        super(context, R.layout.row_item_history, data);
        this.dataSet = data;
        this.mContext = context;

    }
    @Override
    public void onClick(View v) {
        int position=(Integer) v.getTag();
        final HistoryItem historyItem = getItem(position);
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Get the data item for this position
        final HistoryItem historyItem = getItem(position);
        final ViewHolder viewHolder;
        final View result;
        // Check if an existing view is being reused, otherwise inflate the view

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The stored offset defaults to 6, and the title size is the offset plus 11, so 17 by
        // default.
        int currentTextSize = pref.getInt("CURRENT_TEXTSIZE", 6);

        // Size and colours are applied only to a freshly inflated row, so a recycled row keeps its
        // earlier styling even after the preferences change.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            // The inflater comes from mContext rather than from the parent, so rows are inflated
            // with the adapter's context.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_item_history, parent, false);

            viewHolder.txtTitle = convertView.findViewById(R.id.history_title);
            viewHolder.delete = convertView.findViewById(R.id.delete_history);
            viewHolder.fullChapter = convertView.findViewById(R.id.open_chapter);

            viewHolder.txtTitle.setTextSize(currentTextSize + 11);

            //COLOR STYLE
            int colorPosition = pref.getInt("COLOR_POSITION", 0);
            int colorPrimary = ContextCompat.getColor(mContext, R.color.colorPrimary);
            int colorPrimaryDark = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);
            // Scheme index: 0 or any unlisted value keeps the default pair, 1 uses the high pair,
            // 2 and 3 swap the default and high pairs, and 4 uses sepia. The first colour is the
            // background and the second tints the title and icons.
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
            viewHolder.delete.setColorFilter(colorPrimaryDark);
            viewHolder.fullChapter.setColorFilter(colorPrimaryDark);

            result=convertView;

            // Saved so the else branch can recover the holder with a cast; a recycled view tagged
            // with anything else would fail that cast.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // The title and delete listener are rebound on every call because a recycled row must act
        // on the item now at this position, which the listener captures.
        viewHolder.txtTitle.setText(historyItem.getHistoryTitle());
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is opened and closed around the single delete, and the broadcast
                // goes out only after the delete returns, so a receiver that reloads the history
                // no longer sees the entry.
                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(mContext);
                databaseAccess.open();
                databaseAccess.deleteHistory(historyItem.getHistoryId());
                databaseAccess.close();

                Intent intent = new Intent("history_deleted");
                intent.putExtra("position", position);
                Log.i("HISTORY1",position+"");
                mContext.sendBroadcast(intent);
            }
        });

        // Return the completed view to render on screen
        return result;
    }
}
