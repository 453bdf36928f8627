/*
 * Runs the main reading screen: a ViewPager2 with one page per chapter, book and chapter spinners,
 * a font-size spinner, a colour-theme spinner, a verse search list, and actions that share, note,
 * bookmark or favourite a marked verse range. Default shared preferences hold the state that links
 * these parts and carries over between launches. CURRENT_POSITION is the pager index, MARKED_<pos>
 * and FADE_VERSES_<pos> hold "start-end" zero-based verse ranges, LASTVERSE_<pos> feeds history
 * and bookmarks, and COLOR_POSITION and CURRENT_TEXTSIZE choose theme and size. onCreate opens the
 * database, builds the search table on a worker thread, reads deep links or actions, and wires
 * every view. onResume jumps to a chapter named by INTENTID extras, and onPause records history
 * and the list scroll.
 */
package com.fenvidex.englishrevisedversion;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own drawer item listener. Most state lives in fields rather than locals because the
 * anonymous listeners built in onCreate and the fill methods all read and change it.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared database helper from DatabaseAccess.getInstance; the code calls open() again before
     * most uses, including inside listeners.
     */
    DatabaseAccess db;
    Context context;
    /**
     * The four spinners are refilled by fillSpinners, fillSizeSpinner and fillColorSpinner on
     * start and on every page change, so each adapter and listener here is replaced each time.
     */
    Spinner bookSpinner, chapterSpinner, sizeSpinner, colorSpinner;
    SharedPreferences sharedPrefs;
    private ViewPager2 mPager;
    private FragmentStateAdapter pagerAdapter;
    NavigationView navigationView;
    /**
     * currentBook and currentChapter are zero-based, one less than the values in the chapter list;
     * currentTextSize is an index 0..12 into the size list and is drawn as index + 10 sp, so 6
     * means 16 sp.
     */
    int currentBook, currentChapter, currentTextSize;
    /**
     * One entry per pager page: a pager index is an index into this list, and getItemCount returns
     * its size.
     */
    public List<Chapter> chapters;
    /**
     * Set true just before search is closed from code to jump somewhere, so the close listener
     * keeps searchQuery instead of clearing it; onResume resets it to false first.
     */
    boolean clickedSearchVerse;
    /**
     * Query kept while search is collapsed; when it is not empty, the search click listener reruns
     * it on the next open.
     */
    CharSequence searchQuery;
    SearchView searchView;
    /**
     * Search list scroll saved in onPause: index is the first visible row and top its pixel offset
     * below the list padding, both given back to setSelectionFromTop.
     */
    int top,index;

    /**
     * Pager index of the shown chapter, also the suffix of every per-chapter preference key such
     * as MARKED_ and LASTVERSE_.
     */
    private int currentPosition;
    String intentId;
    /**
     * Starts true and is set false after the first real size or theme change; once false, the
     * trailing hide step in those two spinner listeners also runs.
     */
    boolean firstTime = true;
    Button dialogOKbutton;
    EditText noteView;
    ListView listView;
    /**
     * Search results from the last setAdapter call; each call replaces the whole list.
     */
    ArrayList<Verse> list;
    ArrayAdapter<Verse> adapter;
    /**
     * Drawer item to check on the next onResume, which then resets it to 0; it is set to 5
     * whenever the daily-verse screen is opened from here, and 5 also keeps the reminder screen
     * from opening in onCreate.
     */
    int navIndex;
    LinearLayout navigationHeader;

    static final float STEP = 200;
    int mBaseDist;
    float mBaseRatio;
    float mRatio = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // A NullPointerException from the window is swallowed, so startup goes on without full
            // screen instead of failing.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch(NullPointerException e){

        }


        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
	
        try {
            // Hides the toolbar title; if there is no action bar, the NullPointerException from
            // requireNonNull is ignored.
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        }catch (NullPointerException ignored){

        }

        context = this;
        // Starts empty so the first open of search has nothing to restore.
        searchQuery = "";

        searchView = findViewById(R.id.search);
        listView = findViewById(R.id.lv1);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the saved size index, default 6, which is the middle of the 13 entries 10..22.
        currentTextSize = sharedPrefs.getInt("CURRENT_TEXTSIZE", 6);
        // Any stored index outside 0..12 is reset to 6 and written back, so
        // sizeSpinner.setSelection never gets an out-of-range index; for example, a stored 15
        // becomes 6 and is shown as 16 sp.
        if (currentTextSize < 0 || currentTextSize > 12){
            currentTextSize = 6;
            sharedPrefs.edit().putInt("CURRENT_TEXTSIZE", currentTextSize).apply();
        }
        top = 0;
        index = 0;

        list = new ArrayList<>();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to the searchable configuration of this activity through the
        // system SearchManager.
        searchView.setSearchableInfo(Objects.requireNonNull(searchManager).getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing searches on the trimmed text. The pager is hidden and the result list
                // shown only when at least one verse matched, so a query with no hits leaves
                // whatever view is shown.
                String sText = newText.trim();
                if (sText.length() > 0 && !sText.matches("[ ]*")){

                    setAdapter(sText);
                    if (!list.isEmpty()){
                        mPager.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                    }
                } else {
                    // For blank text the list adapter is still rebuilt, using the fixed literal
                    // query string below instead of the text.
                    setAdapter("dasdadasdasd");
                }

                // Returning false leaves the SearchView free to do its default work after this
                // callback.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit follows the same steps as typing: trim, search, and swap the pager for
                // the list only when there are matches.
                String sText = query.trim();
                if (sText.length() > 0 && !sText.matches("[ ]*")){

                    setAdapter(sText);
                    if (!list.isEmpty()){
                        mPager.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } else {
                    setAdapter("dasdadasdasd");
                }



                // Returning false lets the SearchView go on with its default submit handling after
                // the list is filled.
                return false;
            }
        };

        // From here on every keystroke in the field runs a database search through setAdapter.
        searchView.setOnQueryTextListener(queryTextListener);

        bookSpinner = findViewById(R.id.bookspinner);
        chapterSpinner = findViewById(R.id.chapterspinner);
        sizeSpinner = findViewById(R.id.sizespinner);
        colorSpinner = findViewById(R.id.colorspinner);
        final ImageView left = findViewById(R.id.left);
        final ImageView right = findViewById(R.id.right);

        final SearchView search = findViewById(R.id.search);
        final ImageView searchIcon = findViewById(R.id.search2);
        final ImageView fontsize = findViewById(R.id.fontsize);
        final ImageView share = findViewById(R.id.share);
        final ImageView note = findViewById(R.id.note);
        final ImageView bookmark = findViewById(R.id.bookmark);
        final ImageView favorite = findViewById(R.id.favorite);
        final ImageView colors = findViewById(R.id.colors);
        final Space space = findViewById(R.id.space);
        // Gets the shared helper and opens it once for onCreate; the worker thread below and later
        // listeners use this same instance.
        db = DatabaseAccess.getInstance(context);
        db.open();
        // Search stays disabled, child views included, until the full-text table below is ready.
        enableSearchView(search, false);

        // build the search table in the background, then enable the search view
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createFTSTable runs off the main thread so startup is not blocked; only after it
                // returns is search turned on.
                db.createFTSTable();
                // View changes go back through runOnUiThread because views may only be touched on
                // the main thread. The search2 icon, whose click shows the loading toast, is
                // hidden here and the real search view is made fully opaque and enabled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        search.setAlpha(1f);
                        searchIcon.setVisibility(View.GONE);
                        enableSearchView(search, true);
                    }
                });
            }
        }).start();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The toggle ties the toolbar's drawer button to the DrawerLayout; syncState sets the icon
        // to match the drawer's open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Drawer clicks go to onNavigationItemSelected in this class.
        navigationView.setNavigationItemSelectedListener(this);
        navIndex = 0;
        // The first drawer item starts checked; onResume later checks item navIndex on each
        // resume.
        navigationView.getMenu().getItem(0).setChecked(true);

        // change max length of editText
        TextView searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Two filters run in order: at most 50 characters, then one that keeps only ASCII letters,
        // digits and spaces. The second returns null to accept input unchanged; otherwise it
        // returns the inserted text with every other character dropped. For example, pasting "John
        // 3:16!" leaves "John 316".
        searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50), (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                // Characters are tested one at a time; the first that fails makes the whole
                // inserted range be rebuilt from only its allowed characters.
                if (!String.valueOf(source.charAt(i)).matches("[\\p{Alnum} ]*")) {
                    // Not a alphanumeric char or whitespace
                    StringBuilder sb = new StringBuilder();
                    for (int k = start; k < end; k++) {
                        String c = String.valueOf(source.charAt(k));
                        if (c.matches("[\\p{Alnum} ]*")) {
                            sb.append(c);
                        }
                    }
                    return sb.toString();
                }
            }
            // No disallowed character was found, so null tells the framework to keep the source as
            // typed.
            return null;
        }});


        // create notification channels
        createChannels();
        // These three values are reused later for the reminder check.
        long epoch_seconds;
        int epoch_minutes;
        int epoch_days;
        // EPOCH_DAY is written once, on the first run, as whole days since 1970, and later runs
        // keep it. Example: 1,728,000,000 ms / 1000 = 1,728,000 s, / 60 = 28,800 min, / 60 / 24 =
        // 20 days.
        if(!sharedPrefs.contains("EPOCH_DAY")){
            epoch_seconds = (System.currentTimeMillis()) / 1000;
          epoch_minutes = (int) (epoch_seconds / 60);
           epoch_days = (epoch_minutes / 60) / 24;
            sharedPrefs.edit().putInt("EPOCH_DAY", epoch_days).apply();

        }

        // Restores the last shown page, or page 0 on the first run, before any link or action
        // below may replace it.
        currentPosition = sharedPrefs.getInt("CURRENT_POSITION", 0);
        chapters = db.getAllChapters(this);
        // Chapter list values are one-based, so subtracting one gives spinner indices.
        currentBook = chapters.get(currentPosition).getBook() - 1;
        currentChapter = chapters.get(currentPosition).getChapter() - 1;
        // A launch can come from a web link (ACTION_VIEW with data), from an action string such as
        // "dailyverse" or "location", or from a plain start.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // intent from localized link clicked
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The first path segment is the version name; the shape of the rest chooses the
            // branch.
            List<String> segment = data.getPathSegments();

            // link: /<bible_version>
            if(segment.size() == 1 && segment.get(0).equals(getResources().getString(R.string.bible_version))){
                // open the first chapter
                currentPosition = 0;
            }else if(segment.size() == 1 && segment.get(0).equals("about")){
                // link: /about
                startActivity(new Intent(this, AboutActivity.class));
            }else if(segment.size() > 1 && segment.get(1).equals("dv")){
                // link: /<version>/dv/<dailyVerseID>
                navIndex = 5;
                // The daily-verse id is the last path segment, handed to DailyVerseActivity as the
                // verseId extra; setting navIndex to 5 also keeps the reminder screen from opening
                // later in onCreate.
                int verseId = Integer.parseInt(data.getLastPathSegment());
                Intent dailyVerseIntent = new Intent(this, DailyVerseActivity.class);
                dailyVerseIntent.putExtra("verseId", verseId);
                startActivity(dailyVerseIntent);

            }else if(segment.size() == 2 && TextUtils.isDigitsOnly(segment.get(1))){
               // link: /<version>/<book>
                if(Integer.parseInt(segment.get(1)) > 0 && Integer.parseInt(segment.get(1)) <= Integer.parseInt(getResources().getString(R.string.number_of_books))){
                    // A book number from 1 to number_of_books is made zero-based for
                    // getCurrentChapter with chapter 0, and the result is decremented to give the
                    // pager index, the same minus one the spinner listeners apply. Any other book
                    // number falls back to page 0.
                    currentPosition = db.getCurrentChapter(Integer.parseInt(segment.get(1)) -1, 0);
                    currentPosition--;
                }else{
                    currentPosition = 0;
                }
            }else if(segment.size() == 3 && TextUtils.isDigitsOnly(segment.get(2))){
                // link: /<version>/<book>/<chapter>
                if(Integer.parseInt(segment.get(1)) > 0 && Integer.parseInt(segment.get(1)) <= Integer.parseInt(getResources().getString(R.string.number_of_books))){
                    // Same conversion as the book link, but the chapter comes from the third
                    // segment and is made zero-based too.
                    currentPosition = db.getCurrentChapter(Integer.parseInt(segment.get(1)) -1, Integer.parseInt(segment.get(2))-1);
                    currentPosition--;
                }else{
                    currentPosition = 0;
                }
            }else if(segment.size() == 5 && TextUtils.isDigitsOnly(segment.get(4))){
                // link: /<version>/<book>/<chapter>/<startverse>/<endverse>
                // save startverse and endverse in sharedpref
                if(Integer.parseInt(segment.get(1)) > 0 && Integer.parseInt(segment.get(1)) <= Integer.parseInt(getResources().getString(R.string.number_of_books))){
                    // The first three segments pick the page exactly as in the chapter link.
                    currentPosition = db.getCurrentChapter(Integer.parseInt(segment.get(1)) -1, Integer.parseInt(segment.get(2))-1);
                    currentPosition--;
                    // Link verse numbers are one-based and are stored zero-based under
                    // FADE_VERSES_ for the target page; for example, verses 16 to 17 are saved as
                    // "15-16".
                    sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, (Integer.parseInt(segment.get(3))-1) + "-" + (Integer.parseInt(segment.get(4))-1)).apply();
                }else{
                    currentPosition = 0;
                    // An out-of-range book falls back to page 0 with the fixed range "1-1".
                    sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, "1-1").apply();

                }

            }


            // erase the intent
            intent.replaceExtras(new Bundle());
            // Once the extras are replaced with an empty bundle, onResume finds no INTENTID in
            // this intent, so the jump is not repeated on resume.
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
        }
        else {

            if(intent.getAction() != null){

                // The "dailyverse" action fades the start verse of the last history entry as a
                // one-verse range on the restored page, for example start 4 gives "4-4", then
                // opens the daily-verse screen.
                if(intent.getAction().equals("dailyverse")){
                    History tempH = db.getLastHistory();
                    sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, tempH.getStartVerse()  + "-" + tempH.getStartVerse()).apply();
                    // VERSE_ID falls back to 1 when the extra is absent.
                    int verseId = intent.getIntExtra("VERSE_ID", 1);
                    navIndex = 5;
                    Intent dailyVerseIntent = new Intent(this, DailyVerseActivity.class);
                    dailyVerseIntent.putExtra("verseId", verseId);
                    startActivity(dailyVerseIntent);
                    intent.replaceExtras(new Bundle());
                    intent.setAction("");
                    intent.setData(null);
                    intent.setFlags(0);

                }else if(intent.getAction().equals("location")){
                    // The "location" action performs the same fade step but opens no other screen,
                    // then clears the intent.
                    History tempH = db.getLastHistory();
                    sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, tempH.getStartVerse()  + "-" + tempH.getStartVerse()).apply();

                    intent.replaceExtras(new Bundle());
                    intent.setAction("");
                    intent.setData(null);
                    intent.setFlags(0);
                }else{
                    // Any other non-null action, such as a normal launcher start, also fades the
                    // last history verse but leaves the intent as it is.
                    History tempH = db.getLastHistory();
                    sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, tempH.getStartVerse()  + "-" + tempH.getStartVerse()).apply();
                }



            }
        }
        // The share, note and favourite icons are drawn at 0.9 alpha when this page has a marked
        // range and 0.5 otherwise, showing whether they will act; onPageSelected repeats this
        // check for each new page.
        if(sharedPrefs.contains("MARKED_" + currentPosition)){
            share.setAlpha(.9f);
            note.setAlpha(.9f);
            favorite.setAlpha(.9f);
        }else{
            share.setAlpha(.5f);
            note.setAlpha(.5f);
            favorite.setAlpha(.5f);
        }

        // SCREEN SLIDE
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        // One adapter instance is kept here and set again when size or theme change, which
        // rebuilds every page.
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        mPager.setAdapter(pagerAdapter);
        // Jumps to the restored or linked page without animation before any callback is
        // registered, so this first move records no history.
        mPager.setCurrentItem(currentPosition);
        mPager.setPageTransformer(new ZoomOutPageTransformer());

        // Filled after the pager is set up because fillSpinners reads mPager.getCurrentItem to
        // work out book and chapter.
        fillSpinners();
        fillSizeSpinner();
        fillColorSpinner();

        // Keeps one page on each side of the shown one created and ready.
        mPager.setOffscreenPageLimit(1);

        // Created here but stored in a field so onDestroy can unregister the same object.
        viewPager2PageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Runs before currentPosition changes, so it still names the page being left;
                // fillSpinners at the end moves it to the new page. A history row is written only
                // when the old page has a LASTVERSE_ value and the newest history row differs in
                // chapter or start verse, so staying on one verse adds no duplicates.
                if(sharedPrefs.contains("LASTVERSE_" + currentPosition) && currentPosition != position){
                    // add to history
                    String lastVerse = sharedPrefs.getString("LASTVERSE_"+currentPosition,
                            "0");
                    // The subtraction treats the stored number as page × 1000 plus the verse
                    // index; for page 12, "12007" gives verse index 7. Start and end are the same
                    // verse.
                    int start_verse_index = Integer.parseInt(lastVerse)-(currentPosition *1000);
                    int end_verse_index = Integer.parseInt(lastVerse)-(currentPosition *1000);

                    long millis = System.currentTimeMillis();
                    db.open();

                    // When there is no last history row, tempH is null and the check below writes
                    // nothing.
                    History tempH = db.getLastHistory();

                    if(tempH != null && (tempH.getChapter() != currentPosition || tempH.getStartVerse() != start_verse_index)){
                        db.setHistory(currentPosition, start_verse_index, end_verse_index, Long.toString(millis));
                    }

                }
                // Saved at once so the size and theme listeners, and the next launch, reopen this
                // page.
                sharedPrefs.edit().putInt("CURRENT_POSITION", position).apply();
                // Icon alpha follows the marked state of the new page, using position because
                // currentPosition is not yet updated.
                if(sharedPrefs.contains("MARKED_" + position)){
                    share.setAlpha(.9f);
                    note.setAlpha(.9f);
                    favorite.setAlpha(.9f);

                }else{
                    share.setAlpha(.5f);
                    note.setAlpha(.5f);
                    favorite.setAlpha(.5f);
                }

                // Refilling the spinners sets their selection to the new page's book and chapter
                // and updates currentPosition; the size and colour spinners are rebuilt as well.
                fillSpinners();
                fillSizeSpinner();
                fillColorSpinner();

            }
        };

        // Registered only after the first setCurrentItem, so callbacks come from user swipes and
        // later jumps.
        mPager.registerOnPageChangeCallback(viewPager2PageChangeCallback);

        fontsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick opens the dropdown; the spinner is made visible because its
                // selection listener hides it again after a choice.
                sizeSpinner.performClick();
                sizeSpinner.setVisibility(View.VISIBLE);
            }
        });

        colors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same open-then-show pattern as the size button, for the theme spinner.
                colorSpinner.performClick();
                colorSpinner.setVisibility(View.VISIBLE);
            }
        });


        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At page 0 this asks for index −1; ViewPager2 clamps the index to the item range,
                // so nothing moves.
                mPager.setCurrentItem(mPager.getCurrentItem()-1,true);

            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPager.setCurrentItem(mPager.getCurrentItem()+1,true);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a marked range on the current page; otherwise only a toast is
                // shown.
                if(!sharedPrefs.contains("MARKED_" + currentPosition)){
                    showToast(getResources().getString(R.string.no_selected_verse));
                }else{
                    String markedResult = sharedPrefs.getString("MARKED_" + currentPosition,
                            "");
                    int startVerse, endVerse;
                    // MARKED_ holds zero-based "start-end", and adding one gives display numbers;
                    // "2-4" becomes verses 3 to 5.
                    String[] s = markedResult.split("-");
                    startVerse = Integer.parseInt(s[0]) + 1;
                    endVerse = Integer.parseInt(s[1]) + 1;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    db.open();
                    String finalResultText, extraText;

                    // Index 0 holds the book number and index 1 the chapter number of this page;
                    // both are used in the reference and the link.
                    List<Integer> bookChapterResult = db.getChapterAndBook(currentPosition);
                    // A range gives a reference like "Name 3:3-5"; a single verse gives "Name
                    // 3:3".
                    if(startVerse != endVerse){
                        finalResultText = db.getBook(bookChapterResult.get(0)) + " " +
                                bookChapterResult.get(1) + ":" + startVerse + "-" + endVerse;
                    }else{
                        finalResultText = db.getBook(bookChapterResult.get(0)) + " " +
                                bookChapterResult.get(1) + ":" + startVerse;
                    }

                    // Verse texts are joined with no separator, and pilcrow marks are removed from
                    // each.
                    String resultText = "";
                    // Text is read by verse id from the first to the last marked verse; the end id
                    // is looked up again on each pass of the loop.
                    int tempResultIndex = db.getVerseId(bookChapterResult.get(0), bookChapterResult.get(1), startVerse-1);
                    for(int i = tempResultIndex; i <= db.getVerseId(bookChapterResult.get(0), bookChapterResult.get(1), endVerse-1); i++){
                        String textResult = db.getVerseWithId(i);
                        if(textResult.contains("¶")){
                            textResult = textResult.replaceAll("¶", "");
                        }
                        resultText += textResult;
                    }

                    // extra text to share results
                    extraText = finalResultText + "\n" + "\n" + resultText + "\n" + "\n" + "https://bible-app.example/" + getResources().getString(R.string.bible_version) + "/" +  bookChapterResult.get(0) + "/" + bookChapterResult.get(1) +
                            "/" + startVerse + "/" +
                            endVerse + "/";

                    // The subject is the bare reference. The body built above is the reference, a
                    // blank line, the verses, a blank line and a link whose path carries version,
                    // book, chapter and one-based start and end verse, the five-segment shape that
                    // onCreate parses.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, finalResultText);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    // The chooser title is the localized share word followed by the reference.
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share) + " " + finalResultText));


                }


            }
        });

        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmarks use the page's last-verse value, not the marked range, and do nothing
                // when the page has none; start and end are the same verse, worked out with the
                // page × 1000 subtraction.
                if(sharedPrefs.contains("LASTVERSE_" + currentPosition)){
                    String markedResult = sharedPrefs.getString("LASTVERSE_"+currentPosition, "");
                    int start_verse_index = Integer.parseInt(markedResult)-(currentPosition *1000);
                    int end_verse_index = Integer.parseInt(markedResult)-(currentPosition *1000);

                    long millis = System.currentTimeMillis();

                    db.open();
                    // The timestamp is stored as a string of epoch milliseconds.
                    db.setBookmark(currentPosition, start_verse_index, end_verse_index, Long.toString(millis));
                    showToastShort(getResources().getString(R.string.verse_bookmarked));

                }
            }
        });

        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notes also need a marked range; the dialog itself reads the range when OK is
                // pressed.
                if(!sharedPrefs.contains("MARKED_" + currentPosition)){
                    showToast(getResources().getString(R.string.no_selected_verse));
                }else{
                    // add note
                    getNoteForm();
                } }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!sharedPrefs.contains("MARKED_" + currentPosition)){
                    showToast(getResources().getString(R.string.no_selected_verse));
                }else{
                    String markedResult = sharedPrefs.getString("MARKED_"+currentPosition,
                            "");
                    // The zero-based range is stored as is, without the plus one used for display.
                    String[] str = markedResult.split("-");
                    int start_verse_index = Integer.parseInt(str[0]);
                    int end_verse_index = Integer.parseInt(str[1]);
                    long millis = System.currentTimeMillis();
                    db.open();
                    // Like bookmarks and notes, the row records the page index, the range and a
                    // millisecond timestamp string.
                    db.setFavorite(currentPosition, start_verse_index, end_verse_index, Long.toString(millis));
                    showToastShort(getResources().getString(R.string.verse_favorited));

                }
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This placeholder is shown only until the search table is built, so clicks just
                // report that loading is still under way.
                showToast(getResources().getString(R.string.loading_database));
            }
        });

        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search hides the reading controls and the pager. clickedSearchVerse is
                // cleared so that a user-driven close also clears the kept query.
                clickedSearchVerse = false;
                space.setVisibility(View.GONE);
                favorite.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
                bookmark.setVisibility(View.GONE);
                note.setVisibility(View.GONE);
                fontsize.setVisibility(View.GONE);
                colors.setVisibility(View.GONE);
                colorSpinner.setVisibility(View.GONE);
                sizeSpinner.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
                mPager.setVisibility(View.GONE);
                // When a query was kept from an earlier close done in code, it is put back and the
                // list is scrolled to the index and top saved in onPause.
                if (!searchQuery.toString().equals("")) {
                    // Submitting the restored query fires the query listener; setAdapter is then
                    // called directly once more before the scroll is applied.
                    search.setQuery(searchQuery.toString(), true);
                    setAdapter(searchQuery.toString());
                    listView.setSelectionFromTop(index, top);
                }
            }});
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The spacer goes back to INVISIBLE, not VISIBLE, so it keeps its room but draws
                // nothing.
                space.setVisibility(View.INVISIBLE);
                favorite.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                bookmark.setVisibility(View.VISIBLE);
                note.setVisibility(View.VISIBLE);
                fontsize.setVisibility(View.VISIBLE);
                colors.setVisibility(View.VISIBLE);
                colorSpinner.setVisibility(View.VISIBLE);
                sizeSpinner.setVisibility(View.VISIBLE);
                left.setVisibility(View.VISIBLE);
                right.setVisibility(View.VISIBLE);
                mPager.setVisibility(View.VISIBLE);
                // The query survives only when the close came from code that set
                // clickedSearchVerse first; a user close forgets it.
                if (clickedSearchVerse == false) {
                    searchQuery = "";
                }

                // Returning false lets the SearchView collapse itself as well.
                return false;
            }
        });

        // Counts every onCreate, so recreation, for example on rotation, also adds a visit.
        int visitCount = sharedPrefs.getInt("VISIT_COUNT", 0);
        visitCount++;

        sharedPrefs.edit().putInt("VISIT_COUNT", visitCount).apply();

        // PAID_SUB and REMINDER_PAUSE are read here only; REMINDER_PAUSE is a day number in the
        // same epoch-day unit as EPOCH_DAY, and its default 0 never blocks the reminder.
        boolean paid_sub = sharedPrefs.getBoolean("PAID_SUB", false);
        int pause_reminder = sharedPrefs.getInt("REMINDER_PAUSE", 0);
         epoch_seconds = (System.currentTimeMillis()) / 1000;
         epoch_minutes = (int) (epoch_seconds / 60);
         // Recomputed on every start for the comparison below, with the same ms → s → min → day
         // steps as EPOCH_DAY.
         epoch_days = (epoch_minutes / 60) / 24;

        // The about screen opens on visit 3 and on every visit that is a multiple of 7 (7, 14, 21
        // …), unless a subscription is flagged, the daily verse was just opened, or the pause day
        // has not yet passed.
        if(!paid_sub && navIndex != 5 && epoch_days > pause_reminder && (visitCount == 3 || visitCount % 7 == 0)){
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
        // Alarms are scheduled only on the first visit; later starts keep whatever the system
        // holds.
        if(visitCount == 1){
            // set alarms for notification
            setNotificationAlarms();
        }

    }



    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise falls through to the default
        // behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here, so the toolbar gets no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The Bible item goes back to reading: the query is kept for later, and search is closed
        // with two setIconified(true) calls, because the first clears non-empty text and the
        // second collapses the view and runs the close listener.
        if (id == R.id.nav_the_bible) {
            clickedSearchVerse = true;
            searchQuery = searchView.getQuery();
            searchView.setIconified(true);
            searchView.setIconified(true);
        } else if (id == R.id.nav_daily_verse) {
            startActivity(new Intent(this, DailyVerseActivity.class));
        } else if (id == R.id.nav_favorites) {
            startActivity(new Intent(this, FavoriteActivity.class));
        } else if (id == R.id.nav_notes) {
            startActivity(new Intent(this, NoteActivity.class));
        } else if (id == R.id.nav_bookmarks) {
            startActivity(new Intent(this, BookmarkActivity.class));
        } else if (id == R.id.nav_history) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (id == R.id.nav_support) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        // The drawer is closed after every item, including the ones that start another screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);




        return true;
    }



    void fillSpinners(){
        // Book, chapter and position are taken from the pager, not from fields, so they match the
        // page actually shown after any kind of jump.
        currentPosition = mPager.getCurrentItem();
        currentBook = chapters.get(currentPosition).getBook() - 1;
        currentChapter = chapters.get(currentPosition).getChapter() - 1;

        int colorPosition = PreferenceManager.getDefaultSharedPreferences(context).getInt("COLOR_POSITION", 0);
 

        int spinItem, spinnerItem, spinItem2, spinnerItem2;

        spinItem = R.layout.spin_item;
        spinnerItem = R.layout.spinner_item;
        spinItem2 = R.layout.spin_item_3;
        spinnerItem2 = R.layout.spinner_item_2;

        // The theme picks layout variants: 1 and 3 use the high-contrast layouts, 4 the sepia
        // ones, and 0 and 2 the defaults set above.
        if(colorPosition == 3){
            spinItem = R.layout.spin_item_high;
            spinnerItem = R.layout.spinner_item_high;
            spinItem2 = R.layout.spin_item_3_high;
            spinnerItem2 = R.layout.spinner_item_2_high;

        }else if(colorPosition == 4){
            spinItem = R.layout.spin_item_sepia;
            spinnerItem = R.layout.spinner_item_sepia;
            spinItem2 = R.layout.spin_item_3_sepia;
            spinnerItem2 = R.layout.spinner_item_2_sepia;
        }else if(colorPosition == 1){
            spinItem = R.layout.spin_item_high;
            spinnerItem = R.layout.spinner_item_high;
            spinItem2 = R.layout.spin_item_3_high;
            spinnerItem2 = R.layout.spinner_item_2_high;
        }

        ArrayAdapter<CharSequence> adapter;

        db.open();
        // Book names in order, so a spinner position equals the zero-based book.
        List<CharSequence> bookList = db.getBooks(this);

        // Adapter.
        adapter = new ArrayAdapter<>(this, spinnerItem, bookList);
        adapter.setDropDownViewResource(spinItem2);
        bookSpinner.setAdapter(adapter);
        // Spinners report a selection after layout; the position check in the listener makes that
        // report a no-op, because it equals currentBook.
        bookSpinner.setSelection(currentBook);
        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // A different book jumps to its first chapter. Search is closed first while
                // keeping the query, the chapter is reset to 0, and getCurrentChapter minus one
                // gives the pager index.
                if (position != currentBook){
                    clickedSearchVerse = true;
                    searchQuery = searchView.getQuery();
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                    currentChapter = 0;
                    currentBook = position;
                    db.open();
                    // setCurrentItem fires onPageSelected, which refills both spinners so the
                    // chapter list matches the new book.
                    currentPosition = db.getCurrentChapter(currentBook, currentChapter) - 1;
                    mPager.setCurrentItem(currentPosition, true);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Chapter Spinner
        ArrayAdapter<CharSequence> chapterAdapter;
        // Chapter names for the one-based book number of the shown page.
        List<CharSequence> chapterList = db.getChapters(currentBook + 1, this);

        // Adapter.
        chapterAdapter = new ArrayAdapter<>(this, spinnerItem2, chapterList);

        // The chapter spinner swaps roles: its closed view uses the second spinner layout and its
        // dropdown the first spin layout.
        chapterAdapter.setDropDownViewResource(spinItem);
        chapterSpinner.setAdapter(chapterAdapter);
        chapterSpinner.setSelection(currentChapter);
        chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Another chapter of the same book is reached the same way as a book change, with
                // the book left as is.
                if (currentChapter != position){
                    clickedSearchVerse = true;
                    searchQuery = searchView.getQuery();
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                    currentChapter = position;
                    db.open();
                    currentPosition = db.getCurrentChapter(currentBook, currentChapter) - 1;
                    mPager.setCurrentItem(currentPosition, true);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void getNoteForm(){

        // Builds a new dialog on each call, so nothing from an earlier note carries over.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_prompt);
        dialog.setTitle(getResources().getString(R.string.edit_note));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int colorPosition = sharedPrefs.getInt("COLOR_POSITION", 0);
        // Button colours follow the theme: 0 and 2 primary, 1 and 3 high contrast, 4 sepia.
        int textColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int backColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        if (colorPosition == 3) {
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            backColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 4) {
            textColor = ContextCompat.getColor(this, R.color.colorSepia);
            backColor = ContextCompat.getColor(this, R.color.colorSepiaDark);
        } else if (colorPosition == 1) {
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            backColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 2) {
            textColor = ContextCompat.getColor(this, R.color.colorPrimary);
            backColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        }

        final ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        // A transparent window background leaves only the layout's own background drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog takes 85% of each screen dimension; a 1080 px wide screen gives 918 px.
        double width = getResources().getDisplayMetrics().widthPixels * 0.85;
        double height = getResources().getDisplayMetrics().heightPixels * 0.85;

        noteView = dialog.findViewById(R.id.editNote);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);
        dialogOKbutton.setBackgroundColor(backColor);
        dialogOKbutton.setTextColor(textColor);
        // OK starts disabled and faded, and mNoteWatcher enables it once the note reaches 3
        // characters.
        dialogOKbutton.setEnabled(false);
        dialogOKbutton.setAlpha(.3f);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1200);
        noteView.setFilters(filterArray);
        // Notes are capped at 1200 characters; the error hint is shown at once to ask for text.
        noteView.addTextChangedListener(mNoteWatcher);
        noteView.setError(getResources().getString(R.string.add_note));

        // The size is set after setContentView so it applies to the shown window.
        dialog.getWindow().setLayout((int) width, (int) height);
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogOKbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showToastShort(getResources().getString(R.string.note_saved));
                dialog.dismiss();
                String note = ((EditText)dialog.findViewById(R.id.editNote)).getText().toString();
                // MARKED_ is read when OK is pressed, so a range changed while the dialog was open
                // is the one saved.
                String markedResult = sharedPrefs.getString("MARKED_"+currentPosition,
                        "");

                // The range stays zero-based, as in favourites.
                String[] s = markedResult.split("-");
                int localStart = Integer.parseInt(s[0]);
                int localEnd = Integer.parseInt(s[1]);

                // add note
                long millis = System.currentTimeMillis();
                db.open();
                // The note is saved with the page index, the range and a millisecond timestamp
                // string.
                db.setNote(currentPosition, localStart, localEnd, Long.toString(millis), note);
            }
        });
    }

    private void showToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setNotificationAlarms(){
        // Both notification switches default to true, so a first run with no settings schedules
        // both alarms.
        boolean dailyVerse = sharedPrefs.getBoolean("TODAYS_NOTIFICATION", true);
        boolean locationNotification = sharedPrefs.getBoolean("LOCATION_NOTIFICATION", true);
        ComponentName dailyReceiver = new ComponentName(context, AlarmBootReceiverDaily.class);
        PackageManager pm = context.getPackageManager();
        ComponentName locationReceiver = new ComponentName(context, AlarmBootReceiverLocation.class);

        if(dailyVerse){
            setDailyAlarm();
            // Each scheduled alarm also turns on its matching receiver component; DONT_KILL_APP
            // keeps the app process from being stopped by the change.
            pm.setComponentEnabledSetting(dailyReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        if(locationNotification){
            setLocationAlarm();
            pm.setComponentEnabledSetting(locationReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

    /**
     * Notification channels exist only from Android O, so both blocks are skipped below that
     * level. Creating a channel whose id already exists does not reset the user's choices for it.
     */
    private void createChannels() {

        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Location channel: default importance, lights off, vibration on.
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID_LOC,
                    Constants.CHANNEL_NAME_LOC,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("For more information, please open this link: http://www.bible-app.example");
            channel.enableLights(false);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID_DAILY,
                    Constants.CHANNEL_NAME_DAILY,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("For more information, please open this link: http://www.bible-app.example");
            channel.enableLights(false);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);

        }



    }

    private void setLocationAlarm() {
        // Fires AlarmLocationReceiver once a day near 20:00.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmLocationReceiver.class);
        PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 1 keeps this PendingIntent apart from the daily one, which uses 2.
                // FLAG_IMMUTABLE exists from API 23 on, hence the version check.
                pendingIntent = PendingIntent.getBroadcast(this, 1, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only the hour is changed; minutes and seconds stay as they are now.
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            // A time already past moves to tomorrow; at 21:15, today's 20:15 has passed, so the
            // first alarm is at 20:15 the next day.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        // Inexact, daily and RTC, so the system may batch it and it does not wake a sleeping
        // device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);


    }

    private void setDailyAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmDailyReceiver.class);
        PendingIntent pendingIntent;

        // Request code 2 with the same flags as the location alarm, aimed at AlarmDailyReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 2, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Noon with the current minutes kept, moved to the next day when already past, then
        // repeated daily in the same inexact way.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);


    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // onResume runs after this and reads the INTENTID extras from the stored intent.
        setIntent(intent);//must store the new intent, otherwise getIntent() will return the old one
    }

    /**
     * Held in a field so each new note dialog attaches the same watcher to its fresh text field.
     */
    private final TextWatcher mNoteWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Under 3 characters the error hint is set again.
            if (noteView.length() < 3) {
                noteView.setError(getResources().getString(R.string.add_note));
            }

            // "ab" leaves OK disabled at 0.3 alpha; "abc" enables it at full alpha.
            if (noteView.length() < 3) {
                dialogOKbutton.setAlpha(.3f);
                dialogOKbutton.setEnabled(false);

            } else {
                dialogOKbutton.setAlpha(1f);
                dialogOKbutton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    };

    // SCREEN SLIDE
    ViewPager2.OnPageChangeCallback viewPager2PageChangeCallback;
    /**
     * Scales and fades pages as they slide: a page centred at 0 is full size and opaque, and the
     * scale falls to MIN_SCALE by a quarter or more of a page width off centre.
     */
    public class ZoomOutPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        /**
         * Example for position 0.1: scale = max(0.85, 0.9) = 0.9, alpha = 0.5 + (0.9 − 0.85) /
         * 0.15 × 0.5 ≈ 0.67. At 0.5 the scale is held at 0.85, giving alpha 0.5.
         */
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Margins are half the space a shrunk page frees; with height 2000, width 1000 and
                // scale 0.9, vertMargin = 100 and horzMargin = 50.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages left and right of centre are shifted in opposite directions by horzMargin
                // minus half of vertMargin; in the example that is 50 − 50 = 0.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }

    }
    
    /**
     * Supplies one fragment per chapter; setting this adapter on the pager again drops its pages
     * so they are created again.
     */
    public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // The page index is all a fragment gets; it is the same index used in the per-chapter
            // preference keys.
            return ScreenSlidePageFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // Page count equals the chapter list size, so the highest valid index is size − 1.
            return chapters.size();
        }
    }




    /**
     * Theme spinner adapter that inflates a fresh row on each call. The closed view always shows
     * the currently selected label, and the dropdown highlights the selected row in the current
     * theme's colours.
     */
    public class ColorAdapter extends ArrayAdapter<CharSequence> {
        private List<CharSequence> mData;
        int mSpinItem;
        int mSpinnerItem;
        int mColorPosition;
        private final LayoutInflater mInflater;

        public ColorAdapter(Context context, List<CharSequence> data, int drop,
                            int spinner, int colorPosition) {

            super(context, drop, data);
            mSpinItem = drop;
            mSpinnerItem = spinner;
            mData = data;
            mColorPosition = colorPosition;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public CharSequence getItem(int i) {
            // Returns null for every index, so the views read labels from mData directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // convertView is not reused; each call inflates the drop layout.
            View vi = mInflater.inflate(mSpinItem, null);
            TextView text = vi.findViewById(R.id.spinitem);
            // The closed view ignores position and shows the label at the spinner's selected
            // index.
            text.setText(mData.get(MainActivity.this.colorSpinner.getSelectedItemPosition()));
            return vi;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(mSpinItem, null);
            // Only the selected row is coloured; with mColorPosition 4 it gets a sepia background
            // and dark sepia text.
            if (MainActivity.this.colorSpinner.getSelectedItemPosition() == position) {
                if (mColorPosition == 0) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    TextView text = v.findViewById(R.id.spinitem);
                    text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorText));
                } else if (mColorPosition == 1) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimary));
                    TextView text = v.findViewById(R.id.spinitem);
                    text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimaryDark));
                } else if (mColorPosition == 4) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorSepia));
                    TextView text = v.findViewById(R.id.spinitem);
                    text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSepiaDark));
                } else if (mColorPosition == 2) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    TextView text = v.findViewById(R.id.spinitem);
                    text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                } else if (mColorPosition == 3) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimary));
                    TextView text = v.findViewById(R.id.spinitem);
                    text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimaryDark));
                }
            }

            TextView text = v.findViewById(R.id.spinitem);

            // Every dropdown row shows its own label whether highlighted or not.
            text.setText(mData.get(position));
            return v;
        }

    }


    /**
     * Size spinner adapter built like ColorAdapter, but each dropdown row is drawn at its own
     * size.
     */
    public class FontAdapter extends ArrayAdapter<CharSequence> {
        private List<CharSequence> mData;
        int mSpinItem;
        int mSpinnerItem;
        int mColorPosition;
        private final LayoutInflater mInflater;

        public FontAdapter(Context context, List<CharSequence> data, int drop,
                           int spinner, int colorPosition) {

            super(context, drop, data);
            mSpinItem = drop;
            mSpinnerItem = spinner;
            mData = data;
            mColorPosition = colorPosition;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public CharSequence getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View vi = mInflater.inflate(mSpinItem, null);
            TextView text = vi.findViewById(R.id.spinitem);
            text.setText(mData.get(MainActivity.this.sizeSpinner.getSelectedItemPosition()));
            return vi;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(mSpinItem, null);
            TextView text = v.findViewById(R.id.spinitem);
            // Row text size is position + 10 sp, matching the labels: row 0 shows "10" at 10 sp,
            // row 12 shows "22" at 22 sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,position+10);

            // The selected size row gets the theme highlight; themes 0 and 2 share primary
            // colours, 1 and 3 the high-contrast ones.
            if (MainActivity.this.sizeSpinner.getSelectedItemPosition() == position) {
                if (mColorPosition == 0) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    TextView text2 = v.findViewById(R.id.spinitem);
                    text2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                } else if (mColorPosition == 1) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimary));
                    TextView text2 = v.findViewById(R.id.spinitem);
                    text2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimaryDark));
                } else if (mColorPosition == 4) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorSepia));
                    TextView text2 = v.findViewById(R.id.spinitem);
                    text2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorSepiaDark));
                } else if (mColorPosition == 2) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                    TextView text2 = v.findViewById(R.id.spinitem);
                    text2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                } else if (mColorPosition == 3) {
                    v.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimary));
                    TextView text2 = v.findViewById(R.id.spinitem);
                    text2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimaryDark));
                }
            }

             text.setText(mData.get(position));

            return v;
        }

    }

    /**
     * Rebuilds the size spinner in the layouts of the current theme: 1 and 3 use high contrast, 4
     * sepia, and the rest the defaults.
     */
    void fillSizeSpinner(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        int colorPosition = sharedPrefs.getInt("COLOR_POSITION", 0);
        int spinItem = R.layout.spin_item_2;
        int spinnerItem = R.layout.spinner_item_3;

        if (colorPosition == 3){
            spinItem = R.layout.spin_item_2_high;
            spinnerItem = R.layout.spinner_item_3_high;
        }else if(colorPosition == 4){
            spinItem = R.layout.spin_item_2_sepia;
            spinnerItem = R.layout.spinner_item_3_sepia;
        }else if(colorPosition == 1){
            spinItem = R.layout.spin_item_2_high;
            spinnerItem = R.layout.spinner_item_3_high;
        }

        // Thirteen labels, 10 to 22, so indices 0..12 match the range checked in onCreate.
        List<CharSequence> sizesArray = new ArrayList<>();

        sizesArray.add("10");
        sizesArray.add("11");
        sizesArray.add("12");

        sizesArray.add("13");
        sizesArray.add("14");
        sizesArray.add("15");
        sizesArray.add("16");
        sizesArray.add("17");
        sizesArray.add("18");
        sizesArray.add("19");

        sizesArray.add("20");
        sizesArray.add("21");
        sizesArray.add("22");

        // spinItem is passed as the drop layout, which the adapter inflates for both closed and
        // dropdown views.
        ArrayAdapter<CharSequence> adapter = new FontAdapter(this, sizesArray, spinItem, spinnerItem, colorPosition);

        adapter.setDropDownViewResource(spinItem);

        currentTextSize = sharedPrefs.getInt("CURRENT_TEXTSIZE", 6);
        sizeSpinner.setAdapter(adapter);
        // Set before the listener is attached; the listener then ignores the resulting callback
        // because it equals currentTextSize.
        sizeSpinner.setSelection(currentTextSize);

        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // A real change saves the index, rebuilds the pages and returns to the saved page.
                if (position != currentTextSize){

                    currentTextSize = position;
                    sizeSpinner.setSelection(position);
                    sharedPrefs.edit().putInt("CURRENT_TEXTSIZE", position).apply();
                    // The page is read back from CURRENT_POSITION, which onPageSelected and
                    // onResume keep up to date.
                    currentPosition = sharedPrefs.getInt("CURRENT_POSITION", 0);
                    String sharedFadePass = "";
                    if(sharedPrefs.contains("MARKED_" + currentPosition)){
                        sharedFadePass = sharedPrefs.getString("MARKED_" + currentPosition, "");
                    }

                    // Setting the same adapter again makes the pager create every page anew.
                    mPager.setAdapter(pagerAdapter);

                    if(sharedFadePass != null && !sharedFadePass.equals("")){
                        // The marked range read before the rebuild is written back after it, so
                        // the key holds the same range for the rebuilt pages.
                        sharedPrefs.edit().putString("MARKED_"+ currentPosition, sharedFadePass).apply();

                    }

                    // Jumps back without animation because resetting the adapter leaves the pager
                    // at its start.
                    mPager.setCurrentItem(currentPosition, false);

                    // From now on the trailing hide step below also runs.
                    firstTime = false;
                    sizeSpinner.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.GONE);



                }else{
                    sizeSpinner.setVisibility(View.INVISIBLE);
                    if(view != null){
                        view.setVisibility(View.GONE);
                    }
                }
                // The hide is repeated after the first change; view may be null here, so it is
                // checked.
                if (!firstTime){

                    sizeSpinner.setVisibility(View.INVISIBLE);
                    if(view != null){
                        view.setVisibility(View.GONE);
                    }
                }



            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                    // With nothing selected, the spinner is hidden along with whatever view it
                    // reports as selected.
                    sizeSpinner.setVisibility(View.INVISIBLE);
                    adapterView.getSelectedView().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Applies the theme to the drawer, its header and the list divider, then rebuilds the theme
     * spinner. Themes 0, 1 and 4 use the light colour as background with dark text and icons; 2
     * and 3 swap them.
     */
    void fillColorSpinner(){
        int colorPosition = PreferenceManager.getDefaultSharedPreferences(context).getInt("COLOR_POSITION", 0);

        int textColor = ContextCompat.getColor(this, R.color.colorPrimary);
        int backColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        // Defaults for theme 0; the branches below overwrite them.
        navigationView.setBackgroundColor(textColor);
        navigationView.setItemTextColor(ColorStateList.valueOf(backColor));
        navigationView.setItemIconTintList(ColorStateList.valueOf(backColor));
        // MULTIPLY tints the divider drawable with the chosen colour.
        listView.getDivider().setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
        int spinItem = R.layout.spin_item_4;
        int spinnerItem = R.layout.spinner_item_3;

        if (colorPosition == 3){
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            backColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            navigationView.setBackgroundColor(backColor);
            navigationView.setItemTextColor(ColorStateList.valueOf(textColor));
            navigationView.setItemIconTintList(ColorStateList.valueOf(textColor));
            listView.getDivider().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            spinItem = R.layout.spin_item_4_high;
            spinnerItem = R.layout.spinner_item_3_high;
        }else if(colorPosition == 4){
            textColor = ContextCompat.getColor(this, R.color.colorSepia);
            backColor = ContextCompat.getColor(this, R.color.colorSepiaDark);
            navigationView.setBackgroundColor(textColor);
            navigationView.setItemTextColor(ColorStateList.valueOf(backColor));
            navigationView.setItemIconTintList(ColorStateList.valueOf(backColor));
            listView.getDivider().setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
            spinItem = R.layout.spin_item_4_sepia;
            spinnerItem = R.layout.spinner_item_3_sepia;
        }else if(colorPosition == 1){
            textColor = ContextCompat.getColor(this, R.color.colorHighPrimary);
            backColor = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            navigationView.setBackgroundColor(textColor);
            navigationView.setItemTextColor(ColorStateList.valueOf(backColor));
            navigationView.setItemIconTintList(ColorStateList.valueOf(backColor));
            listView.getDivider().setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
            spinItem = R.layout.spin_item_4_high;
            spinnerItem = R.layout.spinner_item_3_high;
        }else if(colorPosition == 2){
            // Theme 2 keeps the default colours but swaps background and text.
            navigationView.setBackgroundColor(backColor);
            navigationView.setItemTextColor(ColorStateList.valueOf(textColor));
            navigationView.setItemIconTintList(ColorStateList.valueOf(textColor));
            listView.getDivider().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }

        // nav_view
        navigationView.getHeaderView(0).setBackgroundColor(backColor);
        // The header title and its second line take the text colour, while the header background
        // uses backColor.
        TextView navTitle = navigationView.getHeaderView(0).findViewById(R.id.nav_header_title);
        navTitle.setTextColor(ColorStateList.valueOf(textColor));
        TextView navEmail = navigationView.getHeaderView(0).findViewById(R.id.nav_header_email);
        navEmail.setTextColor(ColorStateList.valueOf(textColor));
        List<CharSequence> spinnerArray = new ArrayList<>();

        // Label order matches the COLOR_POSITION values used above: 0 light, 1 light high
        // contrast, 2 dark, 3 dark high contrast, 4 sepia.
        spinnerArray.add("Light Mode");
        spinnerArray.add("Light High Contrast");
        spinnerArray.add("Dark Mode");
        spinnerArray.add("Dark High Contrast");
        spinnerArray.add("Sepia");

        // The same layout is passed for closed and dropdown views.
        ArrayAdapter<CharSequence> adapter = new ColorAdapter(this, spinnerArray, spinItem,
                spinnerItem, colorPosition);

        adapter.setDropDownViewResource(spinItem);

        colorSpinner.setAdapter(adapter);
        colorSpinner.setSelection(colorPosition);

        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Compared with the stored value, so the callback after setSelection is ignored.
                if (position != sharedPrefs.getInt("COLOR_POSITION", 0)){

                    colorSpinner.setSelection(position);
                    sharedPrefs.edit().putInt("COLOR_POSITION", position).apply();
                    // After saving the theme, the pages are rebuilt and the marked range is kept,
                    // following the same steps as the size listener.
                    currentPosition = sharedPrefs.getInt("CURRENT_POSITION", 0);
                    String sharedFadePass = "";
                    if(sharedPrefs.contains("MARKED_" + currentPosition)){
                        sharedFadePass = sharedPrefs.getString("MARKED_" + currentPosition, "");
                    }

                    // Recreated pages draw in the new theme.
                    mPager.setAdapter(pagerAdapter);

                    if(sharedFadePass != null && !sharedFadePass.equals("")){
                        sharedPrefs.edit().putString("MARKED_"+ currentPosition, sharedFadePass).apply();

                    }

                    mPager.setCurrentItem(currentPosition, false);

                    firstTime = false;
                    colorSpinner.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.GONE);



                }else{

                    colorSpinner.setVisibility(View.INVISIBLE);
                    if(view != null){
                        view.setVisibility(View.GONE);
                    }
                }
                if (!firstTime){
                    colorSpinner.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                colorSpinner.setVisibility(View.INVISIBLE);
                adapterView.getSelectedView().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs a full-text query and shows the results in the list with a new adapter on each call,
     * coloured and sized from the current preferences.
     */
    void setAdapter(String query){

        db.open();
        // The result replaces the list field, which the query listeners check for emptiness.
        list = db.getAllMatches(query);


        // The anonymous subclass restyles each row built by verseArrayAdapter.
        adapter = new verseArrayAdapter(this, R.layout.verse_layout, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                int colorPosition = sharedPrefs.getInt("COLOR_POSITION", 0);
                // Text colour per theme: dark primary by default, light primary for dark mode 2,
                // high contrast for 1 and 3, dark sepia for 4.
                int textColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark);

                    if (colorPosition == 1) {
                        textColor = ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimaryDark);
                    } else if (colorPosition == 2) {
                        textColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimary);
                    } else if (colorPosition == 3) {
                        textColor = ContextCompat.getColor(MainActivity.this, R.color.colorHighPrimary);
                    } else if (colorPosition == 4) {
                        textColor = ContextCompat.getColor(MainActivity.this, R.color.colorSepiaDark);
                    }


                TextView verseText = view.findViewById(R.id.verse_text);
                TextView verseTitle = view.findViewById(R.id.verse_title);
                ImageView verseImage = view.findViewById(R.id.open_verse);

                verseText.setTextColor(textColor);
                verseTitle.setTextColor(textColor);
                verseImage.setColorFilter(textColor);
                // Stored index + 10, so 6 gives 16; setTextSize(float) takes sp units.
                float textSize = sharedPrefs.getInt("CURRENT_TEXTSIZE", 6) + 10;
                verseText.setTextSize(textSize);
                verseTitle.setTextSize(textSize);
                verseText.setAlpha(.8f);
                verseTitle.setAlpha(.8f);

                return view;
            }
        };

        // Binds the listview to the adapter
        listView.setAdapter(adapter);


    }

    /**
     * Static adapter that inflates a fresh row for each verse, renders title and text as HTML, and
     * on click starts this activity with SEARCH extras that onResume turns into a jump.
     */
    static class verseArrayAdapter extends ArrayAdapter<Verse> {
        private final Context context;
        private final List<Verse> verses;

        public verseArrayAdapter(Context context,  int viewID, ArrayList<Verse> verses) {
            super(context,viewID, verses);
            this.context = context;
            this.verses = verses;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reads from the list passed in; setAdapter gives each adapter its own result list.
            final Verse currentVerse = verses.get(position);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and without view reuse; the lint warnings for both are
            // suppressed.
            @SuppressLint({"InflateParams", "ViewHolder"}) View rowView = inflater.inflate(
                    R.layout.verse_layout, null);
            TextView title = rowView.findViewById(R.id.verse_title);
            TextView text = rowView.findViewById(R.id.verse_text);
            // The two-argument fromHtml exists from API 24; older devices use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title.setText(Html.fromHtml(String.valueOf(currentVerse.getVerseTitle()), Html.FROM_HTML_MODE_COMPACT));
                text.setText(Html.fromHtml(String.valueOf(currentVerse.getVerseText()), Html.FROM_HTML_MODE_COMPACT));
            } else {
                title.setText(Html.fromHtml(String.valueOf(currentVerse.getVerseTitle())));
                text.setText(Html.fromHtml(String.valueOf(currentVerse.getVerseText())));
            }

            // The click looks up everything it needs from the verse id, so rows keep no state.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseAccess db = DatabaseAccess.getInstance(verseArrayAdapter.this.context);
                    db.open();
                    // Book number at 0 and chapter number at 1 for the clicked verse.
                    List<Integer> bookChapterId = db.getChapterAndBookById(currentVerse.getVerseId());
                    db.getChapterAndBook(bookChapterId.get(1));
                    // getStartEndVerse returns a text number that is parsed and then made
                    // zero-based below.
                    int currentVerses = Integer.parseInt(db.getStartEndVerse(currentVerse.getVerseId()));

                    // go to desired verse in mainactivity
                    Intent intent = new Intent(parent.getContext(), MainActivity.class);
                    // NEW_TASK lets startActivity run from the parent's context whether or not it
                    // is an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("INTENTID", "SEARCH");
                    // Chapter id minus one is the pager index onResume reads as chapterId.
                    intent.putExtra("chapterId", db.getChapterId(bookChapterId.get(0), bookChapterId.get(1))-1);
                    intent.putExtra("book", bookChapterId.get(0)  );
                    intent.putExtra("chapter", bookChapterId.get(1));
                    // Start and end are the same zero-based verse, written to FADE_VERSES_ by
                    // onResume.
                    intent.putExtra("startVerse", currentVerses - 1);
                    intent.putExtra("endVerse", currentVerses - 1);
                    parent.getContext().startActivity(intent);

            }});
            return rowView;
        }
    }

    /**
     * Handles jumps requested by other screens through INTENTID extras, then syncs the drawer
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Cleared first; each jump branch sets it again before closing search, so the query
        // survives.
        clickedSearchVerse = false;
        final Intent intent = getIntent();
        if(intent != null){
            Bundle extras = intent.getExtras();
            if(extras != null){
                intentId = extras.getString("INTENTID");

                // Each known id runs the same steps: read page and zero-based range from the
                // extras, save the page and FADE_VERSES_ range, clear the intent, close search
                // while keeping its query, rebuild the pager on that page, and check the first
                // drawer item.
                if(intentId != null){
                    if(intentId.equals("FAVORITE")) {
                        // chapterId defaults to page 0, and start and end to verse 0.
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        // Saved before the rebuild so page state reads the new position and range.
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();

                        // Emptying the extras stops a later resume from jumping again.
                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        // Two setIconified(true) calls: the first clears the text and the second
                        // collapses the view and calls the close listener.
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        // A new adapter instance, not the kept one, builds all pages fresh; this
                        // also replaces the pagerAdapter field used by the size and theme
                        // listeners.
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        // The Bible item is checked here; the check at the end of onResume uses
                        // navIndex.
                        navigationView.getMenu().getItem(0).setChecked(true);




                    }
                    // Bookmark jump: same steps as the favourite jump.
                    if(intentId.equals("BOOKMARK")) {
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();

                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        navigationView.getMenu().getItem(0).setChecked(true);


                    }
                    // History jump: same steps as the favourite jump.
                    if(intentId.equals("HISTORY")) {
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();
                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        navigationView.getMenu().getItem(0).setChecked(true);

                    }
                    // Note jump: same steps as the favourite jump.
                    if(intentId.equals("NOTE")) {
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();
                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        navigationView.getMenu().getItem(0).setChecked(true);

                    }

                    // Daily-verse jump: same steps as the favourite jump.
                    if(intentId.equals("DAILYVERSE")) {
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();
                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        navigationView.getMenu().getItem(0).setChecked(true);

                    }

                    // Search-result jump sent by verseArrayAdapter: same steps, using the
                    // chapterId and zero-based verse it computed.
                    if(intentId.equals("SEARCH")) {
                        currentPosition = extras.getInt("chapterId" ,0);
                        currentBook = chapters.get(currentPosition).getBook() - 1;
                        currentChapter = chapters.get(currentPosition).getChapter() - 1;
                        int start = extras.getInt("startVerse" ,0);
                        int end = extras.getInt("endVerse" ,0);
                        sharedPrefs.edit().putInt("CURRENT_POSITION", currentPosition).apply();
                        sharedPrefs.edit().putString("FADE_VERSES_"+currentPosition, start + "-" + end).apply();
                        intent.replaceExtras(new Bundle());
                        intent.setAction("");
                        intent.setData(null);
                        intent.setFlags(0);
                        clickedSearchVerse = true;
                        searchQuery = searchView.getQuery();
                        searchView.setIconified(true);
                        searchView.setIconified(true);
                        pagerAdapter = new ScreenSlidePagerAdapter(this);
                        mPager.setAdapter(pagerAdapter);
                        mPager.setCurrentItem(currentPosition);
                        navigationView.getMenu().getItem(0).setChecked(true);

                    }


                }
            }
        }

        // Checks the drawer item chosen by navIndex, 5 after the daily-verse screen was opened,
        // and then resets it so later resumes check item 0.
        navigationView.getMenu().getItem(navIndex).setChecked(true);
        navIndex = 0;


    }

    /**
     * Leaving the screen writes a history row under the same rule as a page change, and saves the
     * search list scroll for the next open.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Uses the page × 1000 decoding and the skip-if-same rule described in onPageSelected.
        if(sharedPrefs.contains("LASTVERSE_" + currentPosition)){
            // add to history
            String lastVerse = sharedPrefs.getString("LASTVERSE_"+currentPosition,
                    "0");
            int start_verse_index = Integer.parseInt(lastVerse)-(currentPosition *1000);
            int end_verse_index = Integer.parseInt(lastVerse)-(currentPosition *1000);

            long millis = System.currentTimeMillis();
            db.open();

            // A null last row means nothing is written.
            History tempH = db.getLastHistory();

            if(tempH != null && (tempH.getChapter() != currentPosition || tempH.getStartVerse() != start_verse_index)){
                db.setHistory(currentPosition, start_verse_index, end_verse_index, Long.toString(millis));
            }

        }

        // The first visible row index for setSelectionFromTop.
        index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // Pixel offset of that row below the padding; with child top 40 and padding 16, top is 24.
        // An empty list gives 0.
        top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback stored in the field so the pager no longer calls into this
        // activity.
        mPager.unregisterOnPageChangeCallback(viewPager2PageChangeCallback);


        // Only the current page's mark and fade keys are removed, so a mark there is gone at the
        // next launch, while keys for other pages stay.
        sharedPrefs.edit().remove("MARKED_"+currentPosition).apply();
        sharedPrefs.edit().remove("FADE_VERSES_"+currentPosition).apply();


    }

    /**
     * Turns a view and, recursively, every child of a group on or off, so the search view's inner
     * field and buttons follow it.
     */
    private void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Leaves stop the recursion, and groups pass the flag to each child.
        if ( view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableSearchView(group.getChildAt(idx), enabled);
            }
        }
    }

}
