/*
 * Shows saved notes in a list, one row per NoteItem, and connects each row's icons to actions on
 * that note. getView inflates or recycles a row, styles it from shared preferences, fills in the
 * texts and attaches listeners for delete, share, edit and opening the chapter. Each action opens
 * DatabaseAccess around its own queries. Edit opens a dialog built by getNoteForm, whose EditText
 * and OK button are kept in fields so mNoteWatcher can enable or disable saving as the text
 * changes. getView stores the parent's context in a field that getNoteForm reads, so getView must
 * run before the edit dialog can be opened.
 */
package com.fenvidex.englishrevisedversion;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CustomNoteAdapter extends ArrayAdapter<NoteItem> implements View.OnClickListener{

    /**
     * The same list passed to the super constructor, so writing into it and calling
     * notifyDataSetChanged updates the rows on screen.
     */
    private ArrayList<NoteItem> dataSet;
    /**
     * Context of the list view, refreshed on every getView call; the edit dialog, its toast and
     * its database write use it.
     */
    Context context;
    /**
     * Context given at construction, used for colours, string resources and starting activities
     * from row actions.
     */
    Context mContext;
    /**
     * The edit dialog's EditText and OK button are shared with mNoteWatcher and always point at
     * the most recently opened dialog.
     */
    EditText noteView;
    Button dialogOKbutton;

    // View lookup cache
    private static class ViewHolder {
        /**
         * Stored as the row view's tag, so a recycled convertView skips the findViewById lookups.
         */
        TextView txtTitle;
        TextView txtVerse;
        TextView txtNote;
        TextView txtFullChapter;
        ImageView delete;
        ImageView share;
        ImageView edit;
        ImageView fullChapter;
    }

    private int lastPosition = -1;
    /**
     * Reference to this adapter so the anonymous OK listener can call notifyDataSetChanged on it.
     */
    CustomNoteAdapter mAdapter;

    public CustomNoteAdapter(ArrayList<NoteItem> data, Context c) {
        super(c, R.layout.row_item_note, data);
        this.dataSet = data;
        this.mAdapter = this;
        this.mContext = c;
    }

    @Override
    public void onClick(View v) {

        int position = (Integer) v.getTag();
        NoteItem dataModel = getItem(position);

    }

    // Get the view for the row
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        final NoteItem dataModel = getItem(position);
        final ViewHolder viewHolder; // view lookup cache stored in tag
        context = parent.getContext();

        // The font size preference defaults to 6 and each text adds an offset, so with the default
        // the title is 6 + 11 = 17 sp and the verse and note are 16 sp.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getContext());

        int fontSize = prefs.getInt("CURRENT_TEXTSIZE", 6);


        final View result;

        // Size and colours are set only when a row is inflated, so a recycled row keeps the
        // styling it got then and preference changes reach only newly inflated rows.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_note, parent, false);
            viewHolder.txtTitle = convertView.findViewById(R.id.note_title);
            viewHolder.txtVerse = convertView.findViewById(R.id.note_verse);
            viewHolder.txtNote = convertView.findViewById(R.id.note_note);
            viewHolder.txtFullChapter = convertView.findViewById(R.id.open_chapter_text);
            viewHolder.delete = convertView.findViewById(R.id.delete_note);
            viewHolder.share = convertView.findViewById(R.id.share_note);
            viewHolder.edit = convertView.findViewById(R.id.edit_note);
            viewHolder.fullChapter = convertView.findViewById(R.id.open_chapter);

            viewHolder.txtTitle.setTextSize(fontSize + 11);
            viewHolder.txtVerse.setTextSize(fontSize + 10);
            viewHolder.txtNote.setTextSize(fontSize + 10);

            // Colour scheme: 1 uses the high-contrast pair, 2 and 3 swap background and foreground
            // of the normal and high pairs, and 4 is sepia; 0 and any other value keep the normal
            // pair.
            int colorPosition = prefs.getInt("COLOR_POSITION", 0);
            int primaryColor = ContextCompat.getColor(mContext, R.color.colorPrimary);
            int primaryDarkColor = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);

            if (colorPosition == 1) {
                primaryColor  = ContextCompat.getColor(mContext, R.color.colorHighPrimary);
                primaryDarkColor  = ContextCompat.getColor(mContext, R.color.colorHighPrimaryDark);

            } else if (colorPosition == 2) {
                primaryColor  = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);
                primaryDarkColor  = ContextCompat.getColor(mContext, R.color.colorPrimary);

            } else if (colorPosition == 3) {
                primaryColor  = ContextCompat.getColor(mContext, R.color.colorHighPrimaryDark);
                primaryDarkColor  = ContextCompat.getColor(mContext, R.color.colorHighPrimary);

            } else if (colorPosition == 4) {
                primaryColor  = ContextCompat.getColor(mContext, R.color.colorSepia);
                primaryDarkColor  = ContextCompat.getColor(mContext, R.color.colorSepiaDark);

            }

            // The background takes the first colour and the texts and icons take the second, while
            // the edit icon and the note text keep their layout colours.
            convertView.setBackgroundColor(primaryColor);
            viewHolder.txtTitle.setTextColor(primaryDarkColor);
            viewHolder.txtVerse.setTextColor(primaryDarkColor);
            viewHolder.txtFullChapter.setTextColor(primaryDarkColor);
            viewHolder.delete.setColorFilter(primaryDarkColor);
            viewHolder.share.setColorFilter(primaryDarkColor);
            viewHolder.fullChapter.setColorFilter(primaryDarkColor);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Data is rebound on every call, recycled or not, because the holder may have belonged to
        // another position.
        viewHolder.txtTitle.setText(dataModel.getNoteTitle());
        // The stored verse text contains HTML markup and is rendered through Html.fromHtml.
        viewHolder.txtVerse.setText(Html.fromHtml(dataModel.getNoteText()));
        viewHolder.txtNote.setText(dataModel.getNote());

        // Deletes the note from the database and broadcasts note_deleted with the row position;
        // the adapter does not remove the item from dataSet itself.
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                databaseAccess.deleteNote(dataModel.getNoteId());


                databaseAccess.close();

                Intent i = new Intent("note_deleted");
                i.putExtra("position", position);
                mContext.sendBroadcast(i);


            }
        });
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                // Looks up the note's chapter id, then gets the book and chapter numbers at
                // indices 0 and 1 of the returned list.
                List<Integer> chapterBook = databaseAccess.getChapterAndBook(databaseAccess.getNoteChapterId(dataModel.getNoteId()));
                Integer book = chapterBook.get(0);
                Integer chapter = chapterBook.get(1);


                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.my_notes_for) + " " + dataModel.getNoteTitle());
                // The link ends with book, chapter and verse range; stored verses are zero-based,
                // so +1 makes them one-based, e.g. stored 0 to 2 becomes /1/3/.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, dataModel.getNoteTitle() + "\n\n" +  Html.fromHtml(dataModel.getNoteText()).toString() +
                "\n\n" + mContext.getResources().getString(R.string.menu_notes) + ": \n\n" + dataModel.getNote() + "\n\n" + "https://verse-reader.example/" + parent.getContext().getResources().getString(R.string.bible_version) +  "/" + book + "/" + chapter + "/"  + (dataModel.getStartVerse() + 1) + "/" + (dataModel.getEndVerse() + 1) + "/");

                parent.getContext().startActivity(Intent.createChooser(sharingIntent, parent.getContext().getResources().getString(R.string.share) + " " + dataModel.getNoteTitle()));

            }
        });
        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getNoteForm(dataModel, position);

            }
        });
        // Opens MainActivity at the note's chapter, passing book, chapter, the stored zero-based
        // verse range and the note text under INTENTID NOTE; NEW_TASK lets it start from a
        // non-activity context.
        viewHolder.fullChapter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                int currentChapter = databaseAccess.getNoteChapterId(dataModel.getNoteId());
                List<Integer> chapterBook = databaseAccess.getChapterAndBook(currentChapter);


                Log.i("SCROLL", currentChapter + "|" + chapterBook.get(0) + "|" + chapterBook.get(1) + "|" + dataModel.getStartVerse() + "|" + dataModel.getEndVerse());

                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("INTENTID", "NOTE");

                intent.putExtra("chapterId", currentChapter);
                intent.putExtra("book", chapterBook.get(0));
                intent.putExtra("chapter", chapterBook.get(1));
                intent.putExtra("startVerse", dataModel.getStartVerse());
                intent.putExtra("endVerse", dataModel.getEndVerse());

                intent.putExtra("note", dataModel.getNote());
                mContext.startActivity(intent);

                databaseAccess.close();

            }
        });
        // Same navigation as the chapter icon, for the text label next to it.
        viewHolder.txtFullChapter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(parent.getContext());
                databaseAccess.open();

                int currentChapter = databaseAccess.getNoteChapterId(dataModel.getNoteId());
                List<Integer> chapterBook = databaseAccess.getChapterAndBook(currentChapter);


                Log.i("SCROLL", currentChapter + "|" + chapterBook.get(0) + "|" + chapterBook.get(1) + "|" + dataModel.getStartVerse() + "|" + dataModel.getEndVerse());

                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("INTENTID", "NOTE");

                intent.putExtra("chapterId", currentChapter);
                intent.putExtra("book", chapterBook.get(0));
                intent.putExtra("chapter", chapterBook.get(1));
                intent.putExtra("startVerse", dataModel.getStartVerse());
                intent.putExtra("endVerse", dataModel.getEndVerse());

                intent.putExtra("note", dataModel.getNote());
                mContext.startActivity(intent);

                databaseAccess.close();

            }
        });

        // Return the completed view to render on screen
        return result;
    }


    /**
     * Builds the edit dialog for one note at the given list position; on OK the text is saved to
     * the database and into dataSet so the row refreshes.
     */
    private void getNoteForm(final NoteItem dataModel, final int position) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_prompt);
        dialog.setTitle(context.getResources().getString(R.string.edit_note));
        ImageButton btnCancel = dialog.findViewById(R.id.btnCancel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is 85% of the display in each direction, e.g. 1080 x 1920 px gives 918 x
        // 1632.
        int screenWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85);
        int screenHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.85);

        noteView = dialog.findViewById(R.id.editNote);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);

        // The watcher is attached before setText so the initial text already runs its length
        // check, and the caret then moves to the end.
        noteView.addTextChangedListener(mNoteWatcher);
        noteView.setText(dataModel.getNote());
        noteView.setSelection(noteView.getText().length());

        // Turns the OK button on after setText, overriding what the watcher decided for the
        // initial text; the next edit checks the length again.
        dialogOKbutton.setEnabled(true);
        dialogOKbutton.setAlpha(1f);

        // Limits the note to 1200 characters.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1200);
        noteView.setFilters(filterArray);

        dialog.getWindow().setLayout(screenWidth, screenHeight);

        dialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogOKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The dialog is dismissed first, but its views can still be reached through
                // findViewById, so the text is read after dismissal.
                showToastShort(context.getResources().getString(R.string.note_saved));
                dialog.dismiss();

                EditText noteView = dialog.findViewById(R.id.editNote);
                String note = noteView.getText().toString();

                // Keeps the existing id, chapter, verse range and timestamp, so only the note text
                // changes in the update.
                Note updateNote = new Note(dataModel.getNoteId(),  dataModel.getChapter(), dataModel.getStartVerse(), dataModel.getEndVerse(), dataModel.getTimestamp(), note);

                DatabaseAccess databaseAccess = DatabaseAccess.getInstance(context);
                databaseAccess.open();
                databaseAccess.updateNote(updateNote);
                databaseAccess.close();

                // Updates the in-memory item too, so the list shows the new text without reloading
                // from the database.
                dataSet.get(position).setNote(note);
                mAdapter.notifyDataSetChanged();


            }
        });
    }

    /**
     * Saving is allowed only when the note has at least 3 characters: with 2 the button is
     * disabled, dimmed to 0.3 alpha and the field shows an error, and at 3 or more it returns to
     * full alpha and is enabled.
     */
    private final TextWatcher mNoteWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ( noteView.length() < 3 ) {

                noteView.setError(context.getResources().getString(R.string.note_edit));
            }

            if ( noteView.length() < 3 ) {
                dialogOKbutton.setAlpha(0.3f);
                dialogOKbutton.setEnabled(false);
            } else {
                dialogOKbutton.setAlpha(1f);
                dialogOKbutton.setEnabled(true);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Short toast shown on the adapter's construction context.
     */
    private void showToastShort(String message){
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }



}
