package com.fenvidex.englishrevisedversion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric is this phone app's host here. It takes the launcher
 * intent from the app's own manifest, starts that activity, lets its background work finish,
 * prints what the screen shows and saves a screenshot as target/screenshot.png.
 * Not part of the default test run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher entry, so the start command
        // follows whatever the manifest names.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // the search table is built on a thread of its own; the search view turns on when it is done
        View search = activity.findViewById(R.id.search);
        // Polls at most 1000 times at 10 ms, about 10 seconds. Each round runs the main looper so
        // the enabling callback can post. If the table never finishes, the run carries on anyway.
        for (int i = 0; i < 1000 && !search.isEnabled(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        Spinner book = activity.findViewById(R.id.bookspinner);
        Spinner chapter = activity.findViewById(R.id.chapterspinner);
        System.out.println(book.getSelectedItem() + " " + chapter.getSelectedItem());
        int position = ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem();
        for (int i = 0; ; i++) {
            // Verse views are tagged 1000 * page + verse index, for example tag 3002 for page 3,
            // verse index 2. The first missing tag ends the chapter.
            TextView verse = activity.getWindow().getDecorView().findViewWithTag(1000 * position + i);
            if (verse == null) {
                break;
            }
            System.out.println(verse.getText().toString().trim());
        }

        View screen = activity.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi (2x), the decor view measures 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
