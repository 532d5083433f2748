/*
 * Tests the refresh job's rules and what a run stores. Each test resets the guide file and the
 * busy flag, signs in, then starts EPGJobService directly and inspects the stream database, the
 * preferences and Config.XCIPTV_PROCESS_STATUS. jobRuns is the shared probe: it snapshots the
 * state, starts the job, and judges from the busy flag going from 0 to 1 whether a chain ran. When
 * one ran, it asserts the chain finished; otherwise it asserts nothing changed. Times are written
 * relative to now through hoursAgo, so results do not depend on the date.
 */
package com.synolix.xciptv.Util;

import static com.synolix.xciptv.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.xciptv.TestSupport;
import com.synolix.xciptv.database.StreamDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EPGJobServiceTest {
    private Context context;
    private SharedPreferences prefs;
    private StreamDatabase db_stream;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn("secret");
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);
        db_stream = new StreamDatabase(context);
    }

    @After
    public void tearDown() {
        // The busy flag is static, so it is reset after each test as well, or it would leak into
        // later tests in this JVM.
        TestSupport.reset();
    }

    private void storeOneChannel() throws Exception {
        // One row in category 1, named Old, gives the job a non-empty channel table and a name to
        // look for after a refused refresh.
        db_stream.insertLiveStreams(new JSONArray("[{\"num\":1,\"name\":\"Old\",\"stream_id\":9,\"category_id\":\"1\"}]"));
    }

    private static String hoursAgo(int hours) {
        // Writes local time as MM/dd/yyyy HH:mm:ss. hours * 3600000L is computed as a long: 7
        // hours gives 25200000 ms.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    /** Starts the job as the host does; waits for its chain when one starts, else checks nothing moved. */
    private boolean jobRuns() throws Exception {
        // Snapshots taken before the job starts, so the branch where no chain runs can prove that
        // nothing moved.
        int status = Config.XCIPTV_PROCESS_STATUS;
        String dbTime = prefs.getString("epg_dl_to_db_time", null);
        long channels = db_stream.getLiveStreamCount();
        // Built through Robolectric so the service has a context and a shadow; onStartJob is given
        // null for its JobParameters.
        EPGJobService job = Robolectric.buildService(EPGJobService.class).create().get();
        boolean held = job.onStartJob(null);
        // A 0 to 1 move of the busy flag during onStartJob marks a started chain, and true from
        // onStartJob means the work goes on after it returns.
        if (status == 0 && Config.XCIPTV_PROCESS_STATUS == 1) {
            assertTrue(held);
            // The shadow records jobFinished, so this waits for the chain to report that it is
            // done; the flag must then be back at 0.
            waitUntil(() -> shadowOf(job).getIsJobFinished());
            assertEquals(0, Config.XCIPTV_PROCESS_STATUS);
            return true;
        }
        assertFalse(held);
        // With no chain, there is no finish to wait for, so the looper idles for half a second to
        // give stray work a chance to change state before the checks.
        long idle = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > idle);
        assertEquals(status, Config.XCIPTV_PROCESS_STATUS);
        assertEquals(channels, db_stream.getLiveStreamCount());
        assertEquals(dbTime, prefs.getString("epg_dl_to_db_time", null));
        return false;
    }

    @Test
    public void appStartSchedulesTheRefresh() {
        // Nothing in this test schedules a job, so the single pending job must come from app
        // start-up under Robolectric, and it must be periodic.
        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(EPGJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
    }

    @Test
    public void theChainStoresEveryListAndTheGuide() throws Exception {
        storeOneChannel();
        // A manual download one hour old, with no download times stored, is enough for the job to
        // run.
        prefs.edit().putString("epg_manual_download", hoursAgo(1)).commit();
        assertTrue(jobRuns());

        SQLiteDatabase db = db_stream.getReadableDatabase();
        String[] tables = {"live_streams", "live_categories", "vod_streams", "vod_categories", "series", "series_categories", "epg_programs"};
        // Expected row counts, matched by index to the table names; they follow the panel's data
        // files, so changing that data means changing these numbers.
        long[] rows = {6, 3, 3, 2, 2, 2, 14};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], rows[i], DatabaseUtils.queryNumEntries(db, tables[i]));
        }
        // Checking the first channel of category 2 by name shows that streams were stored with
        // their categories.
        assertEquals("Goal TV", db_stream.getChannels("all", "2").get(0).getName());
        // A known title in EPG_FILE shows that the downloaded guide reached disk.
        assertTrue(new String(Files.readAllBytes(TestSupport.EPG_FILE.toPath()), "UTF-8").contains("<title>Late Feature</title>"));
        assertTrue(prefs.contains("epg_dl_time") && prefs.contains("tvvodseries_dl_time"));
    }

    @Test
    public void theRefreshRules() throws Exception {
        prefs.edit().putString("epg_manual_download", hoursAgo(1)).commit();
        // Each step changes one condition from the step before, and its message names the rule
        // being tested. With no channel stored, the job does not run even though a manual download
        // is set.
        assertFalse("empty channel table", jobRuns());

        storeOneChannel();
        // A busy flag already at 1 blocks the run; the flag is put back to 0 so that the later
        // steps are not blocked too.
        Config.XCIPTV_PROCESS_STATUS = 1;
        assertFalse("busy", jobRuns());
        Config.XCIPTV_PROCESS_STATUS = 0;

        prefs.edit().remove("epg_manual_download").commit();
        assertFalse("no manual download", jobRuns());

        prefs.edit().putString("epg_manual_download", hoursAgo(1)).putString("epg_dl_time", hoursAgo(3))
                .putString("epg_dl_to_db_time", hoursAgo(3)).commit();
        // Times 3 hours old count as fresh, while 7 hours old runs the job in the next step, so
        // the limit lies between 3 and 7 hours.
        assertFalse("3 hours old", jobRuns());

        prefs.edit().putString("epg_dl_time", hoursAgo(7)).putString("epg_dl_to_db_time", hoursAgo(7)).commit();
        assertTrue("7 hours old", jobRuns());

        prefs.edit().putString("epg_dl_time", hoursAgo(1)).remove("epg_dl_to_db_time").commit();
        // A recent download time does not stop a run when epg_dl_to_db_time is missing.
        assertTrue("no database time", jobRuns());
    }

    @Test
    public void aRefusedRefreshKeepsTheStoredChannels() throws Exception {
        storeOneChannel();
        prefs.edit().putString("epg_manual_download", hoursAgo(1)).commit();
        // Signing in again with a wrong password makes the panel refuse. The chain still starts
        // and finishes, and the stored channel must survive.
        TestSupport.signIn("wrong");
        assertTrue(jobRuns());
        assertEquals("Old", db_stream.getChannels("all", "1").get(0).getName());
    }
}
