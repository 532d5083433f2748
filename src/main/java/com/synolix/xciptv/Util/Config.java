/*
 * Static values shared by the guide code, plus two time helpers. One counts the whole hours
 * between two dates. The other shifts an XMLTV timestamp by hours and minutes.
 */
package com.synolix.xciptv.Util;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * App-wide values shared by the guide screen, the update screen and the scheduled refresh.
 */
public class Config {
    /** The app's package: it names the preferences file and the device folder /data/data/BUNDLE_ID. */
    public static final String BUNDLE_ID = "com.multplaytv.multplaytvbox";
    /** Busy flag of the EPG refresh: 0 when idle, 1 while a refresh runs. */
    public static int XCIPTV_PROCESS_STATUS = 0;
    public static String CAT_NAME;
    public static JSONArray CATEGORIES_LIST;

    /** Whole hours from start to end. */
    public static long TimeDifferenceInHours(Date start, Date end) {
        // Integer division truncates toward zero: 22:00 to 05:59 the next day is 7 h 59 min, which
        // gives 7; an end before the start gives a negative count.
        return (end.getTime() - start.getTime()) / (60 * 60 * 1000);
    }

    /**
     * Moves an XMLTV time (yyyyMMddHHmmss, maybe followed by an offset, which is not read) by the
     * given hours and minutes, and returns it as yyyyMMddHHmmss.
     */
    public static String getTimeShiftXMLTV(String time, int hours, int minutes) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Calendar calendar = Calendar.getInstance();
            // DateFormat.parse(String) stops where the pattern ends, so a trailing +0100 is
            // ignored and the time is read in the device's default zone.
            calendar.setTime(df.parse(time));
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            // Calendar.add carries into the date: 20261216233000 plus 1 h 15 min gives
            // 20261217004500.
            calendar.add(Calendar.MINUTE, minutes);
            return df.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // A time that cannot be parsed is returned unchanged.
            return time;
        }
    }
}
