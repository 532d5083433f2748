/*
 * Holds the state that every Robolectric test here depends on, and the helpers that set it. There
 * is one panel process per JVM, found again through the panel.url system property. Credentials and
 * a stream-format preference are written through the app's own UserDatabase and preferences file.
 * The guide file path and the busy flag are cleared by reset. Callers run reset and then signIn
 * before starting app code, and use waitUntil rather than sleeping, so main-looper work posted by
 * the app actually runs.
 */
package com.synolix.xciptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.synolix.xciptv.Util.Config;
import com.synolix.xciptv.database.UserDatabase;
import com.synolix.xciptv.model.UserCredentials;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the tests and RunApp: the panel stand-in, the sign-in stand-in and waiting. */
public class TestSupport {
    /**
     * An absolute path built from Config.BUNDLE_ID; reset deletes it, and the job test reads it
     * after a refresh.
     */
    public static final File EPG_FILE = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");

    /** Starts the panel stand-in from stubs/panel once for this JVM and returns its base URL. */
    public static synchronized String panelUrl() throws Exception {
        // The system property lasts across test classes in the same JVM, so only the first caller
        // spawns a process; synchronized keeps two callers from spawning two.
        String url = System.getProperty("panel.url");
        if (url == null) {
            // Launches the source file directly with the running JDK's java and port 0, so the OS
            // picks a free port.
            Process panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/panel/PanelServer.java", "0").redirectErrorStream(true).start();
            // Kills the child process when the JVM exits, so the server does not outlive the test
            // run.
            Runtime.getRuntime().addShutdownHook(new Thread(panel::destroy));
            // Blocks until the server prints its first line, and the port is the text after the
            // last space: "listening on port 41234" gives 41234. Because stderr is merged in, an
            // error printed first would be parsed instead, and a process that exits silently gives
            // null here.
            String line = new BufferedReader(new InputStreamReader(panel.getInputStream())).readLine();
            url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
            System.setProperty("panel.url", url);
        }
        return url;
    }

    /** Stands in for sign-in: the stand-in's user with the given password, and stream format ts. */
    public static void signIn(String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The panel checks both user name and password against its user.properties, so any other
        // password is refused.
        new UserDatabase(context).saveUserCredentials(new UserCredentials(panelUrl(), panelUrl(), "demo", password));
        // commit writes synchronously, so the value is stored before the test's next step.
        context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE).edit().putString("streamFormat", "ts").commit();
    }

    /** No guide file and an idle busy flag, as on a fresh device. */
    public static void reset() {
        EPG_FILE.delete();
        // 0 is the idle value; the job test reads a change from 0 to 1 as the chain having
        // started.
        Config.XCIPTV_PROCESS_STATUS = 0;
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses a wall-clock deadline, so time spent idling counts. The condition is checked before
        // each idle, so a condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Runs everything queued on the main looper; the short sleep lets other threads
            // progress and post more work between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The guide's programme buttons: channel name to its programme titles, top row first. */
    public static Map<String, List<String>> rows(ViewGroup epgHolder) {
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (int i = 0; i < epgHolder.getChildCount(); i++) {
            View child = epgHolder.getChildAt(i);
            if (child instanceof Button) {
                // Each button's tag must be non-null and is taken as the channel name. Buttons
                // that share a tag are grouped in first-seen order: tags A, B, A give A: [t1, t3]
                // and B: [t2].
                rows.computeIfAbsent(child.getTag().toString(), k -> new ArrayList<>())
                        .add(((Button) child).getText().toString());
            }
        }
        return rows;
    }
}
