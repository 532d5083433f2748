/*
 * Robolectric tests that drive the guide screen, EPGActivityXMLTV, together with UpdateLiveTVEPG
 * and PlayStreamEPGActivity. setUp resets shared state through TestSupport and signs in. Most
 * tests then run a full update, open the guide and wait for its background loading before reading
 * rows from the programme holder, keyed by channel name. Helpers find category buttons by their
 * text and channel rows by their tag, and follow a tap to the player to read back the stream URL
 * it was given.
 */
package com.synolix.xciptv.EPG;

import static com.synolix.xciptv.TestSupport.rows;
import static com.synolix.xciptv.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.multplaytv.multplaytvbox.R;
import com.synolix.xciptv.PlayStreamEPGActivity;
import com.synolix.xciptv.TestSupport;
import com.synolix.xciptv.UpdateContents.UpdateLiveTVEPG;
import com.synolix.xciptv.Util.Config;
import com.synolix.xciptv.database.StreamDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // This password is the one that appears in the expected /live/ stream URL further down.
        TestSupport.signIn("secret");
        // The same preferences file that UpdateLiveTVEPG writes its timestamps to, named by
        // BUNDLE_ID.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void runUpdate() throws Exception {
        // setup runs onCreate, which starts the AsyncTask; waiting on isFinishing works because
        // onPostExecute calls finish whether the update succeeded or not.
        UpdateLiveTVEPG update = Robolectric.buildActivity(UpdateLiveTVEPG.class).setup().get();
        waitUntil(update::isFinishing);
    }

    private static ViewGroup epgHolder(EPGActivityXMLTV guide) {
        return (ViewGroup) guide.findViewById(R.id.layout_epg_holder_cu);
    }

    private static Map<String, List<String>> shownRows(EPGActivityXMLTV guide) throws Exception {
        // The guide fills its rows after it opens, so the test waits until at least one row is
        // present.
        waitUntil(() -> !rows(epgHolder(guide)).isEmpty());
        return rows(epgHolder(guide));
    }

    private static EPGActivityXMLTV openGuide() {
        return Robolectric.buildActivity(EPGActivityXMLTV.class).setup().get();
    }

    /** Taps a category and returns its rows once its first channel's row shows. */
    private static Map<String, List<String>> tapCategory(EPGActivityXMLTV guide, String name, String firstChannel)
            throws Exception {
        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.layout_cat_button);
        // Category buttons are matched by their visible text.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) {
                buttons.getChildAt(i).performClick();
            }
        }
        // Waiting for the new category's first channel, rather than for any rows, avoids reading
        // the rows of the category shown before the tap.
        waitUntil(() -> rows(epgHolder(guide)).containsKey(firstChannel));
        return rows(epgHolder(guide));
    }

    private static String playedUrl(EPGActivityXMLTV guide, String channel) {
        ViewGroup holder = epgHolder(guide);
        for (int i = 0; i < holder.getChildCount(); i++) {
            // A channel's row is found by a tag equal to the channel name.
            if (channel.equals(holder.getChildAt(i).getTag())) {
                holder.getChildAt(i).performClick();
                break;
            }
        }
        // The tap must have started PlayStreamEPGActivity; building that activity with the same
        // intent runs its onCreate, so its title and VideoView URI can be checked.
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(PlayStreamEPGActivity.class.getName(), play.getComponent().getClassName());
        PlayStreamEPGActivity player = Robolectric.buildActivity(PlayStreamEPGActivity.class, play).setup().get();
        assertEquals(channel, player.getTitle().toString());
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void showsCategoriesAndARowForEachChannelWithAnEpgId() throws Exception {
        runUpdate();
        EPGActivityXMLTV guide = openGuide();
        Map<String, List<String>> rows = shownRows(guide);

        ViewGroup buttons = (ViewGroup) guide.findViewById(R.id.layout_cat_button);
        // Three category buttons appear in stored order, with News first and Movies third.
        assertEquals(3, buttons.getChildCount());
        assertEquals("News", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Movies", ((Button) buttons.getChildAt(2)).getText().toString());
        // Local Info has no EPG id, so it gets no row.
        assertEquals(Arrays.asList("City News", "World 24"), Arrays.asList(rows.keySet().toArray()));
        assertTrue(rows.get("City News").containsAll(Arrays.asList("City Report", "Evening Edition")));
        assertTrue(rows.get("World 24").contains("World Tonight"));
    }

    @Test
    public void tappingAnotherCategoryShowsItsRows() throws Exception {
        runUpdate();
        EPGActivityXMLTV guide = openGuide();
        shownRows(guide);
        Map<String, List<String>> rows = tapCategory(guide, "Sports", "Goal TV");
        assertEquals(Arrays.asList("Goal TV", "Track Sport"), Arrays.asList(rows.keySet().toArray()));
        assertTrue(rows.get("Track Sport").contains("Cycling Classics"));
    }

    @Test
    public void aCategoryWithoutGuideRowsClosesTheDialog() throws Exception {
        runUpdate();
        // insertLiveCategories replaces the whole category table, so Radio, whose id 9 no stored
        // stream uses, becomes the only category.
        new StreamDatabase(RuntimeEnvironment.getApplication())
                .insertLiveCategories(new JSONArray("[{\"category_id\":\"9\",\"category_name\":\"Radio\",\"parent_id\":0}]"));
        EPGActivityXMLTV guide = openGuide();
        ViewGroup channels = guide.findViewById(R.id.layout_channel_list_cu);
        waitUntil(() -> channels.getChildCount() > 0);
        // Idling the main looper for a second lets delayed main-thread work run before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingAProgrammePlaysItsChannel() throws Exception {
        runUpdate();
        EPGActivityXMLTV guide = openGuide();
        shownRows(guide);
        // A panel channel plays from the panel URL followed by /live/, the username, the password,
        // its stream id 101 and .ts.
        assertEquals(TestSupport.panelUrl() + "/live/demo/secret/101.ts", playedUrl(guide, "City News"));

        tapCategory(guide, "Sports", "Goal TV");
        // Goal TV is expected to play its own full URL rather than one built from the panel.
        assertEquals("http://streams.example.com/goaltv/index.m3u8", playedUrl(guide, "Goal TV"));
    }

    @Test
    public void withoutAGuideFileTheUpdateRunsAndTheGuideReloads() throws Exception {
        ActivityController<EPGActivityXMLTV> guide = Robolectric.buildActivity(EPGActivityXMLTV.class).setup();
        // With no guide data stored, opening the guide must first launch UpdateLiveTVEPG.
        Intent update = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(UpdateLiveTVEPG.class.getName(), update.getComponent().getClassName());

        UpdateLiveTVEPG updater = Robolectric.buildActivity(UpdateLiveTVEPG.class, update).setup().get();
        waitUntil(updater::isFinishing);
        // The update stores six live streams from the panel and writes the guide file.
        assertEquals(6, new StreamDatabase(updater).getLiveStreamCount());
        assertTrue(TestSupport.EPG_FILE.exists());
        assertTrue(prefs.contains("epg_manual_download") && prefs.contains("epg_dl_to_db_time"));
        // The two times are the same string because onPostExecute formats one timestamp and writes
        // it under all three keys.
        assertEquals(prefs.getString("epg_dl_time", null), prefs.getString("epg_dl_to_db_time", null));
        // The busy flag is back at 0 once the update has finished.
        assertEquals(0, Config.XCIPTV_PROCESS_STATUS);

        // Pausing and resuming the guide makes it reload from the freshly stored data.
        guide.pause().resume();
        assertTrue(shownRows(guide.get()).containsKey("City News"));
    }

    @Test
    public void updateWithAWrongPasswordStoresNothing() throws Exception {
        // Signing in again replaces the stored user, so the update asks the panel with the wrong
        // password.
        TestSupport.signIn("wrong");
        runUpdate();
        assertEquals(0, new StreamDatabase(RuntimeEnvironment.getApplication()).getLiveStreamCount());
        assertFalse(TestSupport.EPG_FILE.exists());
        // Nothing is stored, no file is written and no timestamps are recorded, yet the busy flag
        // is still cleared.
        assertFalse(prefs.contains("epg_manual_download") || prefs.contains("epg_dl_time"));
        assertEquals(0, Config.XCIPTV_PROCESS_STATUS);
    }

    @Test
    public void aTimeShiftMovesTheProgrammes() throws Exception {
        runUpdate();
        String unshifted = shownRows(openGuide()).get("City News").get(0);
        // commit writes synchronously, so the guide opened next reads the one-hour-earlier shift;
        // both values are stored as strings.
        prefs.edit().putString("timeShiftHR", "-1").putString("timeShiftMin", "0").commit();
        // An hour earlier, the first two half-hour programmes have ended when the grid starts.
        String shifted = shownRows(openGuide()).get("City News").get(0);
        assertNotEquals(unshifted, shifted);
    }
}
