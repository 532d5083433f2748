/*
 * Streams the XMLTV guide file through Android's pull parser and turns each programme element into
 * an XmlTvProgram. Each one holds its channel, start, stop and first title, all as raw strings.
 * parse is the only entry point. It reads a fixed file that must already exist, as UpdateLiveTVEPG
 * writes it just before calling parse, and returns the list wrapped in a TvListing. Any read or
 * XML error discards what was gathered, so a caller gets either the whole guide or nothing.
 */
package com.synolix.xciptv.EPG;

import android.util.Xml;

import com.synolix.xciptv.Util.Config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the downloaded XMLTV guide, /data/data/BUNDLE_ID/epg.xml.
 */
public class XmlTvParser {

    /**
     * Wraps the parsed list; its constructor is package-private, so only the parser builds one.
     */
    public static class TvListing {
        public final List<XmlTvProgram> programs;

        TvListing(List<XmlTvProgram> programs) {
            this.programs = programs;
        }
    }

    /** One programme: its channel, start and stop as XMLTV gives them, and its title. */
    public static class XmlTvProgram {
        public String channel;
        public String start;
        public String stop;
        public String title;
    }

    /**
     * Returns the programmes of the guide file. A missing or broken file gives an empty listing.
     */
    public static TvListing parse() {
        List<XmlTvProgram> programs = new ArrayList<>();
        try (InputStream input = new FileInputStream("/data/data/" + Config.BUNDLE_ID + "/epg.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration.
            parser.setInput(input, null);
            XmlTvProgram program = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("programme")) {
                    program = new XmlTvProgram();
                    program.channel = parser.getAttributeValue(null, "channel");
                    program.start = parser.getAttributeValue(null, "start");
                    program.stop = parser.getAttributeValue(null, "stop");
                    programs.add(program);
                } else if (parser.getName().equals("title") && program != null && program.title == null) {
                    // nextText returns the element's text with entities decoded, so the tests'
                    // Late &amp; Live comes back as Late & Live.
                    program.title = parser.nextText();
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            // Clearing drops programmes read before the error, so a broken file gives an empty
            // listing rather than part of one.
            programs.clear();
        }
        return new TvListing(programs);
    }
}
