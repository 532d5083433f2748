/*
 * Runs the app end to end in one Robolectric test. The start helper turns each intent the app
 * fires into an activity that has been built and set up, so control passes from the launcher to
 * the updater, back to the guide and then to the player. The steps share no state in the test
 * itself: TestSupport's reset and signIn prepare the guide file, the busy flag and the credentials
 * before any activity exists. Results go to standard output and to target/guide.png.
 */
package com.synolix.xciptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.multplaytv.multplaytvbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here, with Robolectric as its Android host: mvn -B test -Dtest=RunApp. It starts
 * the panel stand-in, stands in for sign-in, starts the app's launcher activity, runs the guide
 * update that it opens, prints the guide and saves a picture of it, then taps the first programme.
 * Robolectric has already created the manifest's Application, which schedules the refresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class RunApp {
    /** Runs the activity that an intent names, as Android would. */
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component: an implicit one has a null component, and
        // this line then throws. setup() drives create, start, post-create, resume and visible in
        // that order.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void run() throws Exception {
        // Reset comes first so that no guide file left from an earlier run is present when the
        // launcher activity starts; the next started activity is then expected to be the updater.
        TestSupport.reset();
        // signIn also starts the panel process on first use, so it is already listening before any
        // activity is created.
        TestSupport.signIn("secret");
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> guide = start(launch);
        // Robolectric records started activities without running them, so each recorded intent is
        // started by hand through start.
        Intent update = shadowOf(guide.get()).getNextStartedActivity();
        System.out.println("No guide yet, so the guide opened " + update.getComponent().getClassName());
        Activity updater = start(update).get();
        // waitUntil keeps idling the main looper, so work the updater posts can run until it
        // finishes.
        TestSupport.waitUntil(updater::isFinishing);
        // Runs the guide's onPause and onResume again, now that the update is done.
        guide.pause().resume();

        ViewGroup holder = (ViewGroup) guide.get().findViewById(R.id.layout_epg_holder_cu);
        // rows counts only Button children, so this waits for at least one programme button.
        TestSupport.waitUntil(() -> !TestSupport.rows(holder).isEmpty());
        ViewGroup categories = (ViewGroup) guide.get().findViewById(R.id.layout_cat_button);
        StringBuilder shown = new StringBuilder("Categories:");
        // Every child of the category layout is cast to Button; any other view type would throw
        // ClassCastException.
        for (int i = 0; i < categories.getChildCount(); i++) {
            shown.append(" [").append(((Button) categories.getChildAt(i)).getText()).append("]");
        }
        System.out.println(shown);
        TestSupport.rows(holder).forEach((channel, titles) -> System.out.println(channel + ": " + String.join(" | ", titles)));

        View screen = guide.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE is what lets draw put real pixels into the bitmap; a zero width or
        // height would make createBitmap throw.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must exist or the
        // stream throws FileNotFoundException.
        File png = new File("target/guide.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the guide: " + png.getAbsolutePath());

        // Clicks the first Button child, the same one rows lists first for the top channel;
        // children that are not buttons are skipped.
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof Button) {
                holder.getChildAt(i).performClick();
                break;
            }
        }
        // If the click started nothing, play is null and start throws.
        Intent play = shadowOf(guide.get()).getNextStartedActivity();
        Activity player = start(play).get();
        // The shadow records the URI the player set, so no video is decoded.
        System.out.println("Playing " + player.getTitle() + ": "
                + shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }
}
