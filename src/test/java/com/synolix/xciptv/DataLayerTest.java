/*
 * Robolectric tests of the layers below the screens: Config's time helpers, XmlTvParser reading a
 * written guide file, StreamDatabase's replace, read and clear behaviour, and the Methods helpers
 * that save programme lists. A test that needs a guide writes XMLTV to TestSupport.EPG_FILE first,
 * and TestSupport.reset runs after every test.
 */
package com.synolix.xciptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.synolix.xciptv.EPG.XmlTvParser;
import com.synolix.xciptv.Util.Config;
import com.synolix.xciptv.Util.Methods;
import com.synolix.xciptv.database.StreamDatabase;
import com.synolix.xciptv.model.DetailRecord;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Two programmes on different channels: the parser skips the channel element, the offsets
     * check that timestamps are kept as written, and &amp; checks that titles are decoded.
     */
    private static final String XMLTV = "<?xml version=\"1.0\"?><tv><channel id=\"a.tv\"/>"
            + "<programme start=\"20261216230000 +0100\" stop=\"20261217003000 +0100\" channel=\"a.tv\"><title>Night</title></programme>"
            + "<programme start=\"20261217003000 +0100\" stop=\"20261217010000 +0100\" channel=\"b.tv\"><title>Late &amp; Live</title></programme></tv>";

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static void writeGuide() throws Exception {
        // The parent folder is made first because Files.write does not create missing folders.
        TestSupport.EPG_FILE.getParentFile().mkdir();
        Files.write(TestSupport.EPG_FILE.toPath(), XMLTV.getBytes("UTF-8"));
    }

    @Test
    public void configTimeRules() throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        // 22:00 to 05:59 the next day is 7 h 59 min, which truncates to 7.
        assertEquals(7, Config.TimeDifferenceInHours(df.parse("20261216220000"), df.parse("20261217055900")));
        // 23:30 plus 1 h 15 min crosses midnight to 00:45 on the 17th, and the +0100 offset is
        // dropped.
        assertEquals("20261217004500", Config.getTimeShiftXMLTV("20261216233000 +0100", 1, 15));
        // Minus one hour crosses midnight backwards, to 23:30 on the 16th.
        assertEquals("20261216233000", Config.getTimeShiftXMLTV("20261217003000", -1, 0));
    }

    @Test
    public void parserReadsTheGuideFileAndGivesNothingWithoutIt() throws Exception {
        writeGuide();
        List<XmlTvParser.XmlTvProgram> programs = XmlTvParser.parse().programs;
        assertEquals(2, programs.size());
        assertEquals("a.tv", programs.get(0).channel);
        // Start and stop keep the offset verbatim, since the parser stores the attributes
        // unchanged.
        assertEquals("20261216230000 +0100", programs.get(0).start);
        assertEquals("20261217003000 +0100", programs.get(0).stop);
        assertEquals("Late & Live", programs.get(1).title);

        TestSupport.EPG_FILE.delete();
        // A missing file raises an IOException inside parse, which gives an empty list rather than
        // an error.
        assertTrue(XmlTvParser.parse().programs.isEmpty());
    }

    @Test
    public void streamDatabaseStoresReadsAndClears() throws Exception {
        StreamDatabase db = new StreamDatabase(RuntimeEnvironment.getApplication());
        JSONArray categories = new JSONArray("[{\"category_id\":\"7\",\"category_name\":\"B\",\"parent_id\":0},"
                + "{\"category_id\":\"3\",\"category_name\":\"A\",\"parent_id\":0}]");
        JSONArray streams = new JSONArray("[{\"num\":10,\"name\":\"Ten\",\"stream_id\":1,\"category_id\":\"7\",\"epg_channel_id\":null},"
                + "{\"num\":2,\"name\":\"Two\",\"stream_id\":2,\"category_id\":\"7\",\"epg_channel_id\":\"two.tv\"},"
                + "{\"num\":1,\"name\":\"One\",\"stream_id\":3,\"category_id\":\"3\",\"epg_channel_id\":\"one.tv\"}]");
        assertTrue(db.getChannels("all", null).isEmpty());
        db.insertLiveCategories(categories);
        // Each list is inserted twice, yet the counts below stay at 2 categories and 3 streams,
        // because every insert replaces its table.
        db.insertLiveCategories(categories);
        db.insertLiveStreams(streams);
        db.insertLiveStreams(streams);

        assertEquals(3, db.getLiveStreamCount());
        assertEquals(2, db.getCategories().size());
        // Category B, id 7, comes first because categories keep the array's order, not id order.
        assertEquals("B", db.getCategories().get(0).getSecond());
        assertEquals("3", db.getCategories().get(1).getFirst());
        List<DetailRecord> channels = db.getChannels("all", "7");
        assertEquals(2, channels.size());
        // Two (num 2) comes before Ten (num 10) because num is sorted as an integer.
        assertEquals("Two", channels.get(0).getName());
        assertEquals("two.tv", channels.get(0).getEpgChannelId());
        // Ten's epg_channel_id is JSON null and its direct_source is absent, and both read back as
        // an empty string.
        assertEquals("", channels.get(1).getEpgChannelId());
        assertEquals("", channels.get(1).getDirectSource());

        db.clearStreamData();
        assertEquals(0, db.getLiveStreamCount());
        // Clearing the streams leaves the categories in place.
        assertEquals(2, db.getCategories().size());
        db.clearCategoryData();
        assertTrue(db.getCategories().isEmpty());
    }

    @Test
    public void methodsKeepProgrammeListsAndDeleteTheGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeGuide();
        // SfExist is expected to be false before the list is saved and true after.
        assertFalse(Methods.SfExist("epg_list", context));
        Methods.saveArrayList(XmlTvParser.parse().programs, "epg_list", context);
        assertTrue(Methods.SfExist("epg_list", context));
        List<XmlTvParser.XmlTvProgram> saved = Methods.getArrayList("epg_list", context);
        assertEquals(2, saved.size());
        assertEquals("b.tv", saved.get(1).channel);
        // The saved list comes back in the parser's order, with its fields intact.
        assertEquals("Night", saved.get(0).title);

        Methods.deleteEPGXMLFile();
        assertFalse(TestSupport.EPG_FILE.exists());
    }
}
