package com.fenvidex.englishrevisedversion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// What the tests share: starting screens as the app starts them, and waiting for their background work
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    // DatabaseAccess keeps one instance for the process: each test gets its own, on its own files
    @After
    public void forgetDatabase() throws Exception {
        // Clearing the singleton forces the next getInstance to open a fresh database on this
        // test's Robolectric files. Otherwise it would keep a handle from an earlier test.
        Field instance = DatabaseAccess.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void waitUntil(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms, about 10 s real time. Each round idles the main looper so
        // posted results such as onPostExecute can run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The reader, once its search table is built (the search view turns on then)
    static ActivityController<MainActivity> reader(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The search view is enabled only once the search table exists, so it serves as the ready
        // signal.
        waitUntil(() -> controller.get().findViewById(R.id.search).isEnabled());
        return controller;
    }

    static MainActivity startReader(Intent intent) {
        return reader(intent).get();
    }

    static MainActivity startReader() {
        return startReader(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    // A screen that another screen started, started from that intent
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the actual intent if another screen, or none, was started.
        assertTrue(next + " starts " + type.getSimpleName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup();
    }

    // Verse index (0-based) of the chapter page at a pager position
    static TextView verse(Activity activity, int position, int index) {
        // Verse views are tagged 1000 × position + index, so page 3, index 2 is 3002. This assumes
        // fewer than 1000 verses per chapter.
        return activity.getWindow().getDecorView().findViewWithTag(1000 * position + index);
    }
}
