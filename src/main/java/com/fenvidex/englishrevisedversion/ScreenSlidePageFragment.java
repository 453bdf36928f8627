/*
 * Shows the chapter at a given list index as a column of tappable verse views, after tinting the
 * hosting activity's toolbar, search box and icons to the colour theme saved in default
 * SharedPreferences. Verse text comes from DatabaseAccess, and each verse view gets the id and tag
 * 1000 × index + verse offset, which the click, long-click, fade and scroll code use to find
 * verses again. Taps build one contiguous yellow selection that is saved as MARKED_<index> in
 * "first-last" offset form and restored on the next build. A long press on a selected verse copies
 * the range with its reference to the clipboard. A one-shot FADE_VERSES_<index> entry scrolls to
 * and flashes a range, and a scroll listener records the first fully visible verse id as
 * LASTVERSE_<index> until the view is destroyed.
 */
package com.fenvidex.englishrevisedversion;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenSlidePageFragment extends Fragment {

    /**
     * Index into the list returned by getAllChapters, read from the arguments in onCreate; it is
     * also the prefix number in verse ids and the suffix of each per-page preference key.
     */
    private int position;
    /**
     * Captured once in onCreate and used for resources, preferences, toasts and the database for
     * the rest of the fragment's life.
     */
    Context context;
    /**
     * Scratch count of highlighted verses; each click resets and recounts it and the fade code
     * resets it, so its value between events carries no meaning.
     */
    int yellowCount = 0;
    int views = 0;
    /**
     * Verse text colour and page background colour, both chosen in onCreateView from the saved
     * theme before getChapter runs; backColor is also the end colour of the fade animation.
     */
    int textColor;
    int backColor;

    /**
     * Kept in fields so onDestroyView can unregister the same listener object that getChapter
     * registered on this scroll view.
     */
    ScrollView scrollView;
    ViewTreeObserver.OnScrollChangedListener onScrollListener;

    /**
     * Public no-argument constructor, which the framework calls when it recreates the fragment;
     * the page index then comes from the saved arguments, not from a constructor parameter.
     */
    public ScreenSlidePageFragment() {
    }

    /**
     * Puts the page index into the arguments Bundle under "position", where onCreate reads it
     * back; fragment arguments are kept when the framework recreates the fragment.
     */
    public static ScreenSlidePageFragment newInstance(int pos) {
        ScreenSlidePageFragment f = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", pos);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since a fragment built without arguments gets
        // null from getArguments.
        position = getArguments().getInt("position");
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // COLOR_POSITION picks the theme: 1 calls switchToLightHigh, 2 switchToDark, 3
        // switchToDarkHigh, 4 switchToSepia, and 0 or any other value switchToLight.
        int colorPosition = sharedPrefs.getInt("COLOR_POSITION", 0);

        // Each branch sets the verse text and page background colours as a pair swapped between
        // the light and dark variants, e.g. dark puts colorPrimary text on colorPrimaryDark, light
        // the reverse, and then retints the activity.
        if (colorPosition == 3) {
            backColor = ContextCompat.getColor(context, R.color.colorHighPrimaryDark);
            textColor = ContextCompat.getColor(context, R.color.colorHighPrimary);
            switchToDarkHigh();
        } else if (colorPosition == 4) {
            backColor = ContextCompat.getColor(context, R.color.colorSepia);
            textColor = ContextCompat.getColor(context, R.color.colorSepiaDark);
            switchToSepia();
        } else if (colorPosition == 1) {
            backColor = ContextCompat.getColor(context, R.color.colorHighPrimary);
            textColor = ContextCompat.getColor(context, R.color.colorHighPrimaryDark);
            switchToLightHigh();
        } else if (colorPosition == 2) {
            backColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
            textColor = ContextCompat.getColor(context, R.color.colorPrimary);
            switchToDark();
        } else {
            backColor = ContextCompat.getColor(context, R.color.colorPrimary);
            textColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
            switchToLight();
        }

        // Must follow the theme choice, because getChapter applies textColor to every verse and
        // fades toward backColor.
        getChapter(position, context, rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // forget last verse
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Dropping LASTVERSE_<index> means a page whose view is gone no longer leaves a top-verse
        // record; removing the listener stops findTopVisibleView from running for a hierarchy that
        // has been torn down.
        sharedPrefs.edit().remove("LASTVERSE_" + position).apply();
        // remove listener
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollListener);

    }

    /**
     * Builds the verse views of the chapter at this index into R.id.chapter, wires the selection
     * and copy listeners, replays any pending fade and closes the database. The activity must
     * already hold the share, note and favorite icons, because the click handler changes their
     * alpha.
     */
    private void getChapter(final int position, final Context context, ViewGroup rootView) {

        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(context);
        // Opened here and closed at the end of this method; the long-click handler reopens it when
        // it needs more queries later.
        databaseAccess.open();

        List<Chapter> chapters = databaseAccess.getAllChapters(context);

        // Activity-level action icons captured once so every verse's click handler can dim or
        // brighten them according to whether anything is selected.
        final ImageView share = getActivity().findViewById(R.id.share);
        final ImageView note = getActivity().findViewById(R.id.note);
        final ImageView favorite = getActivity().findViewById(R.id.favorite);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // getBook and getChapter give 1-based numbers; they are shifted to 0-based here and
        // shifted back by one when querying verses, so the query receives the original numbers.
        int book = chapters.get(position).getBook() - 1;
        int chapter = chapters.get(position).getChapter() - 1;
        // Stored size step, default 6; the text size used is step + 10 sp, so the default gives 16
        // sp.
        int textsize = sharedPrefs.getInt("CURRENT_TEXTSIZE", 6);

        LinearLayout layout = rootView.findViewById(R.id.chapter);
        // Cleared first so a repeated build never stacks a second set of verses on the first.
        layout.removeAllViews();

        scrollView = rootView.findViewById(R.id.chapterScroll);
        // getLocalVisibleRect overwrites this rectangle on every scroll, so the hit rect filled
        // here is only an initial value.
        final Rect mRect = new Rect();
        scrollView.getHitRect(mRect);

        // Every scroll of the chapter rescans the verses to record the topmost fully visible one.
        onScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                findTopVisibleView(layout, mRect);
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollListener);


        List<String> verses = databaseAccess.getChapter(book + 1, chapter + 1);

        // MARKED_<index> holds the saved selection as zero-based verse offsets "first-last", e.g.
        // "2-4" highlights verses 3 to 5. marked stays empty when nothing is saved, which keeps
        // the default 0-0 range from highlighting the first verse.
        int markedStart = 0, markedEnd = 0;
        String marked = "";
        if (sharedPrefs.contains("MARKED_" + position)){
            marked = sharedPrefs.getString("MARKED_" + position, "");

            // Expects exactly the "first-last" form that the click handler writes; any other value
            // throws from get or parseInt.
            List<String> temp = Arrays.asList(marked.split("-"));
            markedStart = Integer.parseInt(temp.get(0));
            markedEnd = Integer.parseInt(temp.get(1));

        }

        // One TextView per verse, added in order, so child index i matches verse offset i and id
        // 1000 × index + i.
        for (int i = 0; i < verses.size(); i++) {
            final TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String newline = "";

            // A pilcrow marks a paragraph start: it is stripped from the text and replaced by a
            // leading HTML line break.
            if (verses.get(i).contains("¶")){
                verses.set(i, verses.get(i).replaceAll("¶", ""));
                newline = "<br>";
            }

            // The verse number appears as small superscript i + 1 before the verse text, and the
            // whole string is parsed as HTML.
            tv.setText(Html.fromHtml(newline + "<sup><small>" + (i + 1) + "</small></sup> " + verses.get(i)));

            tv.setTextColor(textColor);
            // Every verse is drawn slightly translucent at 0.8 alpha on top of its theme text
            // colour.
            tv.setAlpha(0.8f);

            // Id and tag both get 1000 × index + i, e.g. page 3 with i = 3 gives 3003. Id lookups
            // in the click handler and tag lookups in the fade code rely on this, and pages stay
            // apart only while a chapter has fewer than 1000 verses.
            tv.setId(1000 * position + i);
            tv.setTag(1000 * position + i);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize + 10);

            // padding: 8dp
            int dp=(int) (8.0f * getResources().getDisplayMetrics().density + 0.5f);
            // The 8 dp above is converted with the screen density plus 0.5 for rounding, e.g.
            // density 2.0 gives 16.5, cast to 16 px; only left and right are padded.
            tv.setPadding(dp, 0, dp, 0);

            // Restores the saved selection: offsets from markedStart to markedEnd inclusive turn
            // yellow.
            if (i >= markedStart && i <= markedEnd && !marked.equals("")){
                tv.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
            }

            //////////////// SELECT VERSES /////////////////////
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The clicked verse's id is the end point when filling ids between it and
                    // verses that are already highlighted.
                    int pos = view.getId();

                    // The casts expect each verse background to be null or a ColorDrawable; this
                    // class only clears backgrounds or sets plain colours on them.
                    ColorDrawable background = (ColorDrawable) view.getBackground();
                    int color = 0;
                    if (background != null)
                        color = background.getColor();

                    LinearLayout parentLayout = (LinearLayout) view.getParent();
                    final int childcount = parentLayout.getChildCount();

                    // Counts the yellow verses before this click changes anything; the cases below
                    // branch on this count and on whether the clicked verse itself was yellow.
                    yellowCount = 0;
                    for (int j = 0; j < childcount; j++) {
                        View v = parentLayout.getChildAt(j);
                        ColorDrawable background2 = (ColorDrawable) v.getBackground();
                        if (background2 != null && background2.getColor() == ContextCompat.getColor(context, R.color.colorYellow))
                            yellowCount++;
                    }

                    // No selection yet: the clicked verse becomes a one-verse selection, and
                    // because yellowCount stays 0 none of the later cases run.
                    if (yellowCount == 0)
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                    // Tapping the only selected verse clears it, and resetting the count keeps the
                    // next block from selecting it again.
                    if (yellowCount == 1 && color == ContextCompat.getColor(context, R.color.colorYellow)) {
                        view.setBackground(null);
                        yellowCount = 0;
                    }

                    // One other verse selected: the clicked verse joins it and every id between
                    // them is filled, e.g. selected 3002 and clicked 3005 fills 3002 to 3004 plus
                    // 3005, giving a contiguous range.
                    if (yellowCount == 1) {
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                        for (int j = 0; j < childcount; j++) {
                            View v = parentLayout.getChildAt(j);
                            ColorDrawable background2 = (ColorDrawable) v.getBackground();
                            if (background2 != null) {
                                v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));

                                if (v.getId() > pos) {
                                    for (int k = pos; k < v.getId(); k++) {
                                        TextView tv1 = parentLayout.findViewById(k);
                                        tv1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                                    }
                                } else {
                                    for (int k = v.getId(); k < pos; k++) {
                                        TextView tv1 = parentLayout.findViewById(k);
                                        tv1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                                    }
                                }

                            }
                        }
                    }
                    // Tapping inside a selection of two or more verses clears every verse, not
                    // just the tapped one.
                    if (yellowCount >= 2 && color == ContextCompat.getColor(context, R.color.colorYellow)){
                        for (int j = 0; j < childcount; j++) {
                            View v = parentLayout.getChildAt(j);
                            v.setBackground(null);
                        }
                    }
                    // Tapping outside a selection of two or more verses extends it: each
                    // highlighted verse is filled toward the clicked id, so the result runs from
                    // lowest to highest, e.g. selection 3002–3004 and a click on 3007 gives
                    // 3002–3007.
                    if (yellowCount >= 2 && color != ContextCompat.getColor(context, R.color.colorYellow)) {
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                        for (int j = 0; j < childcount; j++) {
                            View v = parentLayout.getChildAt(j);
                            ColorDrawable background2 = (ColorDrawable) v.getBackground();
                            if (background2 != null) {
                                v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));

                                if (v.getId() > pos) {
                                    for (int k = pos; k < v.getId(); k++) {
                                        TextView tv1 = parentLayout.findViewById(k);
                                        tv1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                                    }
                                } else {
                                    for (int k = v.getId(); k < pos; k++) {
                                        TextView tv1 = parentLayout.findViewById(k);
                                        tv1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                                    }
                                }
                            }
                        }
                    }

                    // Recounts after the change and takes the first and last child indices with
                    // any background as the range to save; these are offsets, not ids, e.g.
                    // children 2 to 4 give "2-4".
                    String marked = "";
                    String markedStart = "";
                    String markedEnd = "";

                    yellowCount = 0;

                    for (int j = 0; j < childcount; j++) {
                        View v = parentLayout.getChildAt(j);
                        ColorDrawable background2 = (ColorDrawable) v.getBackground();
                        if (background2 != null) {
                            yellowCount++;
                            // Set only on the first hit, so it keeps the lowest index while
                            // markedEnd follows the highest.
                            if (markedStart.equals(""))
                                markedStart += j;
                            markedEnd = j + "";
                        }
                    }

                    // An empty selection removes the key, so a rebuild of the page shows nothing
                    // highlighted.
                    if (!markedStart.equals("")) {
                        marked = markedStart + "-" + markedEnd;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MARKED_" + position, marked).apply();
                    } else
                        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("MARKED_" + position).apply();

                    // The share, note and favorite icons show at 0.9 alpha while any verse is
                    // selected and dimmed at 0.5 otherwise.
                    if (yellowCount > 0){
                        share.setAlpha(0.9f);
                        note.setAlpha(0.9f);
                        favorite.setAlpha(0.9f);
                    } else {
                        share.setAlpha(0.5f);
                        note.setAlpha(0.5f);
                        favorite.setAlpha(0.5f);
                    }


                }
            });




            //////////////// COPY VERSE /////////////////////
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int id = v.getId();

                    // copy selected verses
                    String marked = sharedPrefs.getString("MARKED_" + position, "");
                    // Without a saved selection the press copies nothing but still consumes the
                    // event.
                    if (!marked.equals("")) {
                        List<String> temp = Arrays.asList(marked.split("-"));
                        // Saved offsets are turned into ids with the same 1000 × index rule so
                        // they compare with the pressed view's id; a press outside the selection
                        // copies nothing.
                        int markedStart = Integer.parseInt(temp.get(0)) + (1000 * position);
                        int markedEnd = Integer.parseInt(temp.get(1)) + (1000 * position);

                        if (id >= markedStart && id <= markedEnd) {
                            // Reopened because getChapter closed the database after building the
                            // page.
                            databaseAccess.open();
                            // Element 0 is passed to getBook as the book and element 1 is printed
                            // as the chapter for this page index.
                            List<Integer> chapterAndBook = databaseAccess.getChapterAndBook(position);

                            int firstVerse = Integer.parseInt(temp.get(0));
                            int lastVerse = Integer.parseInt(temp.get(1));

                            String reference;
                            // A range prints as "Book C:first-last" and a single verse as "Book
                            // C:verse", with offsets shifted to 1-based, e.g. offsets 4-6 in
                            // chapter 3 give "3:5-7".
                            if (markedStart != markedEnd)
                                reference = databaseAccess.getBook(chapterAndBook.get(0)) + " "
                                        + chapterAndBook.get(1) + ":" + (firstVerse + 1) + "-" + (lastVerse + 1);
                            else
                                reference = databaseAccess.getBook(chapterAndBook.get(0)) + " "
                                        + chapterAndBook.get(1) + ":" + (firstVerse + 1);

                            // Verses are fetched by consecutive database ids from the first
                            // selected verse's id to the last one's, which relies on a chapter's
                            // verses having consecutive ids; the upper bound is queried again on
                            // each pass.
                            int verseId = databaseAccess.getVerseId(chapterAndBook.get(0),
                                    chapterAndBook.get(1), firstVerse);
                            String text = "";
                            for (; verseId <= databaseAccess.getVerseId(chapterAndBook.get(0),
                                    chapterAndBook.get(1), lastVerse); verseId++) {
                                String verse = databaseAccess.getVerseWithId(verseId);
                                // Pilcrow markers are stripped as in the display, and verses are
                                // joined with no separator.
                                if (verse.contains("¶"))
                                    verse = verse.replaceAll("¶", "");
                                text = text + verse;
                            }

                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The copied text is the reference, a blank line, the verse text, a
                            // blank line and a web address ending in the version string, book,
                            // chapter and first and last 1-based verse numbers.
                            ClipData clip = ClipData.newPlainText("label",
                                    reference + "\n\n" + text + "\n\nhttps://versereader.example/"
                                    + getResources().getString(R.string.bible_version)
                                    + "/" + chapterAndBook.get(0) + "/" + chapterAndBook.get(1) + "/"
                                    + (firstVerse + 1) + "/" + (lastVerse + 1) + "/");
                            if (clipboard != null && clip != null) {
                                clipboard.setPrimaryClip(clip);
                                showToastShort(getResources().getString(R.string.verse_copied));
                            }
                        }
                    }

                    // Returning true consumes the long press, so the click listener does not also
                    // toggle the selection.
                    return true;
                }
            });

            layout.addView(tv);
        }

        // FADE_VERSES_<index> holds a "start-end" offset range to flash once; it is removed as
        // soon as it is read, so later rebuilds of this page do not flash it again.
        String fadeName = "FADE_VERSES_" + position;
        if(sharedPrefs.contains(fadeName)) {

            yellowCount = 0;
            final String fadeVerses = sharedPrefs.getString("FADE_VERSES_" + position, "");
            sharedPrefs.edit().remove("FADE_VERSES_" + position).apply();

            Log.i("FADEVERSES", "" + fadeVerses);

            List<String> temp = Arrays.asList(fadeVerses.split("-"));
            int fadeStart = Integer.parseInt(temp.get(0));
            int fadeEnd = Integer.parseInt(temp.get(1));
            Log.i("MARKED0:", fadeStart + "|" + fadeEnd);

            int pos = 1000 * position;
            // Found by tag with the same 1000 × index rule, so fadeStart must be a verse offset
            // that exists on this page. The scroll is posted to run after this method returns and
            // uses the verse's Y inside the layout as the offset.
            final TextView tv = layout.findViewWithTag(pos + fadeStart);

            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, (int) tv.getY());
                }
            });

            // Each verse in the range animates from yellow to the page background over 1200 ms
            // after a 300 ms delay; offsets with no matching view are skipped.
            for (int i = fadeStart; i <= fadeEnd; i++) {

                final View fadedView = layout.findViewWithTag(pos + i);
                // Copied into final locals so the listener below can still read this iteration's
                // values after the loop moves on.
                final int vId = i;
                final int startVerse = fadeStart;
                final int endVerse = fadeEnd;

                if (fadedView != null) {

                    // Animates the backgroundColor property with ArgbEvaluator, which blends each
                    // colour channel so the highlight fades smoothly into backColor.
                    ObjectAnimator colorAnim = ObjectAnimator.ofObject(fadedView, "backgroundColor", new ArgbEvaluator(), ContextCompat.getColor(context, R.color.colorYellow), backColor);
                    colorAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The background is cleared rather than left at backColor, so the
                            // click handler, which counts any non-null background as selected,
                            // ignores verses that have finished fading.
                            fadedView.setBackground(null);

                            Log.i("MARKED1:", startVerse + "|" + endVerse);

                            // A faded verse inside the saved selection is turned yellow again, so
                            // the flash keeps an existing selection; e.g. selection 2-4 and fade
                            // 3-6 leaves offsets 3 and 4 yellow, while 2 was never faded.
                            if (sharedPrefs.contains("MARKED_" + position)) {
                                Log.i("MARKED2:", "" + position);
                                String marked = PreferenceManager.getDefaultSharedPreferences(context).getString("MARKED_" + position, "");

                                List<String> temp = Arrays.asList(marked.split("-"));
                                int markedStart = Integer.parseInt(temp.get(0));
                                int markedEnd = Integer.parseInt(temp.get(1));

                                for (int j = markedStart; j <= markedEnd; j++) {
                                    Log.i("MARKED3:", "" + j);
                                    if (vId == j) {
                                        int pos = 1000 * position;
                                        layout.findViewWithTag(pos + vId).setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Sets the yellow starting colour explicitly when the animation
                            // reports its start.
                            fadedView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorYellow));
                        }
                    });
                    colorAnim.setDuration(1200);
                    colorAnim.setStartDelay(300);
                    colorAnim.start();
                }

            }

        }

        // Closes the connection opened at the top of this method; the long-click listener reopens
        // it when a copy needs it.
        databaseAccess.close();

    }

    /**
     * Dark theme for the hosting activity: main, toolbar and search backgrounds in
     * colorPrimaryDark, with icons, close and search buttons, query text, underline and cursor in
     * colorPrimary; hint and magnifier stay gray. Every view is looked up by id in the activity,
     * so its layout must contain all of them.
     */
    private void switchToDark(){

        RelativeLayout main = getActivity().findViewById(R.id.main_background);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ImageView leftView = getActivity().findViewById(R.id.left);
        ImageView rightView = getActivity().findViewById(R.id.right);

        ImageView share = getActivity().findViewById(R.id.share);
        ImageView note = getActivity().findViewById(R.id.note);
        ImageView favorite = getActivity().findViewById(R.id.favorite);
        ImageView bookmark = getActivity().findViewById(R.id.bookmark);
        ImageView colors = getActivity().findViewById(R.id.colors);

        SearchView searchView = getActivity().findViewById(R.id.search); //get search from toolbar

        // search_src_text, search_mag_icon, search_plate, search_close_btn and search_button are
        // the internal child ids of the AppCompat SearchView layout.
        EditText searchTextView = searchView.findViewById(R.id.search_src_text); //get edittext
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon); //get magnifying icon
        View underline = searchView.findViewById(R.id.search_plate); //get underline

        ImageView fontsize = getActivity().findViewById(R.id.fontsize);

        main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        share.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        note.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        leftView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        rightView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        bookmark.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        colors.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        fontsize.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));

        searchView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn); // get 'x'
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));

        searchTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchTextView.setHintTextColor(ContextCompat.getColor(context, R.color.colorGray));
        // MULTIPLY multiplies the plate drawable's colours by the tint, which colours the
        // underline under the query text.
        underline.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // getTextCursorDrawable exists only from API 29, so older devices keep the default cursor
        // colour.
        if (Build.VERSION.SDK_INT >= 29) {
            searchTextView.getTextCursorDrawable().setTint(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        magImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));


    }

    /**
     * Light theme: main and search backgrounds in colorPrimary, with the toolbar and every tinted
     * control, query text, underline and cursor in colorPrimaryDark; lookups, gray hint and
     * magnifier and the API 29 cursor guard match switchToDark.
     */
    private void switchToLight(){

        RelativeLayout main = getActivity().findViewById(R.id.main_background);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ImageView leftView = getActivity().findViewById(R.id.left);
        ImageView rightView = getActivity().findViewById(R.id.right);

        ImageView share = getActivity().findViewById(R.id.share);
        ImageView note = getActivity().findViewById(R.id.note);
        ImageView favorite = getActivity().findViewById(R.id.favorite);
        ImageView bookmark = getActivity().findViewById(R.id.bookmark);
        ImageView colors = getActivity().findViewById(R.id.colors);

        SearchView searchView = getActivity().findViewById(R.id.search); //get search from toolbar

        EditText searchTextView = searchView.findViewById(R.id.search_src_text); //get edittext
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon); //get magnifying icon
        View underline = searchView.findViewById(R.id.search_plate); //get underline

        ImageView fontsize = getActivity().findViewById(R.id.fontsize);

        main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        share.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        note.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        leftView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        rightView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        bookmark.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        colors.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        fontsize.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        searchView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn); // get 'x'
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        searchTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        searchTextView.setHintTextColor(ContextCompat.getColor(context, R.color.colorGray));
        underline.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        if (Build.VERSION.SDK_INT >= 29) {
            searchTextView.getTextCursorDrawable().setTint(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }

        magImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));


    }

    /**
     * Sepia theme: main and search backgrounds in colorSepia, with the toolbar and every tinted
     * control, query text, underline and cursor in colorSepiaDark; the same lookups and API 29
     * cursor guard as the other theme methods apply.
     */
    private void switchToSepia(){

        RelativeLayout main = getActivity().findViewById(R.id.main_background);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ImageView leftView = getActivity().findViewById(R.id.left);
        ImageView rightView = getActivity().findViewById(R.id.right);

        ImageView share = getActivity().findViewById(R.id.share);
        ImageView note = getActivity().findViewById(R.id.note);
        ImageView favorite = getActivity().findViewById(R.id.favorite);
        ImageView bookmark = getActivity().findViewById(R.id.bookmark);
        ImageView colors = getActivity().findViewById(R.id.colors);

        SearchView searchView = getActivity().findViewById(R.id.search); //get search from toolbar

        EditText searchTextView = searchView.findViewById(R.id.search_src_text); //get edittext
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon); //get magnifying icon
        View underline = searchView.findViewById(R.id.search_plate); //get underline

        ImageView fontsize = getActivity().findViewById(R.id.fontsize);

        main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSepia));

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSepiaDark));
        share.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        note.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        leftView.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        rightView.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        bookmark.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        colors.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        fontsize.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));

        searchView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSepia));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn); // get 'x'
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark));

        searchTextView.setTextColor(ContextCompat.getColor(context, R.color.colorSepiaDark));
        searchTextView.setHintTextColor(ContextCompat.getColor(context, R.color.colorGray));
        underline.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorSepiaDark), PorterDuff.Mode.MULTIPLY);

        if (Build.VERSION.SDK_INT >= 29) {
            searchTextView.getTextCursorDrawable().setTint(ContextCompat.getColor(context, R.color.colorSepiaDark));
        }

        magImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));

    }

    /**
     * High-contrast dark theme: main, toolbar and search backgrounds in colorHighPrimaryDark with
     * colorHighPrimary controls, text, underline and cursor, mirroring switchToDark with the
     * high-contrast pair.
     */
    private void switchToDarkHigh(){

        RelativeLayout main = getActivity().findViewById(R.id.main_background);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ImageView leftView = getActivity().findViewById(R.id.left);
        ImageView rightView = getActivity().findViewById(R.id.right);

        ImageView share = getActivity().findViewById(R.id.share);
        ImageView note = getActivity().findViewById(R.id.note);
        ImageView favorite = getActivity().findViewById(R.id.favorite);
        ImageView bookmark = getActivity().findViewById(R.id.bookmark);
        ImageView colors = getActivity().findViewById(R.id.colors);

        SearchView searchView = getActivity().findViewById(R.id.search); //get search from toolbar

        EditText searchTextView = searchView.findViewById(R.id.search_src_text); //get edittext
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon); //get magnifying icon
        View underline = searchView.findViewById(R.id.search_plate); //get underline

        ImageView fontsize = getActivity().findViewById(R.id.fontsize);

        main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        share.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        note.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        leftView.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        rightView.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        bookmark.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        colors.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        fontsize.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));

        searchView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn); // get 'x'
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary));

        searchTextView.setTextColor(ContextCompat.getColor(context, R.color.colorHighPrimary));
        searchTextView.setHintTextColor(ContextCompat.getColor(context, R.color.colorGray));
        underline.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimary), PorterDuff.Mode.MULTIPLY);

        if (Build.VERSION.SDK_INT >= 29) {
            searchTextView.getTextCursorDrawable().setTint(ContextCompat.getColor(context, R.color.colorHighPrimary));
        }

        magImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));


    }

    /**
     * High-contrast light theme: main and search backgrounds in colorHighPrimary, with the toolbar
     * and all tinted controls in colorHighPrimaryDark, mirroring switchToLight with the
     * high-contrast pair.
     */
    private void switchToLightHigh(){

        RelativeLayout main = getActivity().findViewById(R.id.main_background);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ImageView leftView = getActivity().findViewById(R.id.left);
        ImageView rightView = getActivity().findViewById(R.id.right);

        ImageView share = getActivity().findViewById(R.id.share);
        ImageView note = getActivity().findViewById(R.id.note);
        ImageView favorite = getActivity().findViewById(R.id.favorite);
        ImageView bookmark = getActivity().findViewById(R.id.bookmark);
        ImageView colors = getActivity().findViewById(R.id.colors);

        SearchView searchView = getActivity().findViewById(R.id.search); //get search from toolbar

        EditText searchTextView = searchView.findViewById(R.id.search_src_text); //get edittext
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon); //get magnifying icon
        View underline = searchView.findViewById(R.id.search_plate); //get underline

        ImageView fontsize = getActivity().findViewById(R.id.fontsize);

        main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimary));

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        share.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        note.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        leftView.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        rightView.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        bookmark.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        colors.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        fontsize.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));

        searchView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighPrimary));

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn); // get 'x'
        closeButton.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));

        searchTextView.setTextColor(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        searchTextView.setHintTextColor(ContextCompat.getColor(context, R.color.colorGray));
        underline.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorHighPrimaryDark), PorterDuff.Mode.MULTIPLY);

        if (Build.VERSION.SDK_INT >= 29) {
            searchTextView.getTextCursorDrawable().setTint(ContextCompat.getColor(context, R.color.colorHighPrimaryDark));
        }

        magImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGray));


    }

    /**
     * Runs on each scroll and stores the id of the topmost fully visible verse as
     * LASTVERSE_<index>, e.g. page 2 with offsets 0 to 6 scrolled off stores "2007", an id and not
     * an offset. Nothing is written when no verse fits fully, so the earlier value stays.
     */
    private void findTopVisibleView(LinearLayout layout, Rect mRect) {

        View v = null;
        List<Integer> views = new ArrayList<>();

        for (int i = 0; i < layout.getChildCount(); i++) {

            v = layout.getChildAt(i);

            if (v != null) {

                boolean partiallyOverlapping;

                // Returns true when any part of the verse is on screen and overwrites mRect with
                // the visible part in the verse's own coordinates.
                partiallyOverlapping = v.getLocalVisibleRect(mRect);


                // fully visible verses only
                if (partiallyOverlapping && mRect.height() >= v.getHeight()) {
                    // A visible height at least equal to the view's height means no part of the
                    // verse is clipped.
                    int id = v.getId();
                    views.add(id);
                }


            }
        }

        // Sorting puts the lowest id first; children are added in id order, so that id belongs to
        // the topmost qualifying verse.
        Collections.sort(views);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!views.isEmpty()) {
            sharedPrefs.edit().putString("LASTVERSE_" + position, views.get(0) + "").apply();
        }
    }

    /**
     * Shows text for the long toast duration using the context captured in onCreate.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Short-duration toast, used to confirm that verses were copied to the clipboard.
     */
    private void showToastShort(String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
