/*
 * SQLite store in streams.db whose schema comes entirely from TABLES. onCreate makes one all-TEXT
 * table per entry, and the JSON import uses the same entry to choose which fields of each panel
 * object to keep. Every insert method replaces a whole table inside one transaction, so repeating
 * an import leaves no duplicates and a reader sees either the old list or the new one. Live
 * categories are read back in stored order, and a category's channels are sorted numerically by
 * num.
 */
package com.synolix.xciptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.xciptv.EPG.XmlTvParser;
import com.synolix.xciptv.model.DetailRecord;
import com.synolix.xciptv.model.TripleRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The panel's lists (live, VOD and series streams and their categories) and the guide's
 * programmes. The constructor only keeps the context, so a service may create this in a field
 * initialiser.
 */
public class StreamDatabase extends SQLiteOpenHelper {
    /**
     * The three category tables share this column list; getCategories also reads through it, so
     * its order decides what TripleRecord's first, second and third hold.
     */
    private static final String[] CATEGORY = {"category_id", "category_name", "parent_id"};
    /**
     * A LinkedHashMap keeps insertion order, so onCreate creates the tables in the order listed
     * below.
     */
    private static final Map<String, String[]> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("live_streams", DetailRecord.FIELDS);
        TABLES.put("vod_streams", new String[]{"num", "name", "stream_id", "category_id"});
        TABLES.put("series", new String[]{"num", "name", "series_id", "category_id"});
        TABLES.put("live_categories", CATEGORY);
        TABLES.put("vod_categories", CATEGORY);
        TABLES.put("series_categories", CATEGORY);
        // epg_programs rows are built from XmlTvProgram fields rather than JSON, so only table
        // creation reads this entry.
        TABLES.put("epg_programs", new String[]{"channel", "start", "stop", "title"});
    }

    public StreamDatabase(Context context) {
        // Version 1: onCreate runs only when streams.db is first created.
        super(context, "streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, String[]> table : TABLES.entrySet()) {
            // Joining with TEXT and a comma, then appending a final TEXT, gives every column the
            // TEXT type, e.g. channel TEXT, start TEXT, stop TEXT, title TEXT.
            db.execSQL("CREATE TABLE " + table.getKey() + " (" + String.join(" TEXT, ", table.getValue()) + " TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertLiveStreams(JSONArray streams) throws JSONException {
        replaceRows("live_streams", streams);
    }

    public void insertVodStreams(JSONArray streams) throws JSONException {
        replaceRows("vod_streams", streams);
    }

    public void insertSeries(JSONArray series) throws JSONException {
        replaceRows("series", series);
    }

    public void insertLiveCategories(JSONArray categories) throws JSONException {
        replaceRows("live_categories", categories);
    }

    public void insertVodCategories(JSONArray categories) throws JSONException {
        replaceRows("vod_categories", categories);
    }

    public void insertSeriesCategories(JSONArray categories) throws JSONException {
        replaceRows("series_categories", categories);
    }

    /** Stores the guide's programmes in place of the earlier guide. */
    public void insertEpgPrograms(List<XmlTvParser.XmlTvProgram> programs) {
        // Each programme becomes a row of its four fields; a missing title stays null and is
        // stored as NULL, unlike the empty string that the JSON import stores.
        List<Map<String, String>> rows = new ArrayList<>();
        for (XmlTvParser.XmlTvProgram program : programs) {
            Map<String, String> row = new HashMap<>();
            row.put("channel", program.channel);
            row.put("start", program.start);
            row.put("stop", program.stop);
            row.put("title", program.title);
            rows.add(row);
        }
        replaceRows("epg_programs", rows);
    }

    public void clearStreamData() {
        // Each delete runs on its own, outside a transaction, and the category tables are left
        // untouched.
        clear("live_streams", "vod_streams", "series");
    }

    public void clearCategoryData() {
        clear("live_categories", "vod_categories", "series_categories");
    }

    public long getLiveStreamCount() {
        // Counts every stored live stream, with no category filter.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "live_streams");
    }

    /** The live categories, in the panel's order. */
    public ArrayList<TripleRecord> getCategories() {
        ArrayList<TripleRecord> categories = new ArrayList<>();
        // Ordering by rowid keeps insertion order, which is the order of the panel's array: a
        // category with id 7 that comes first in the array stays first here.
        try (Cursor c = getReadableDatabase().query("live_categories", CATEGORY, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                categories.add(new TripleRecord(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return categories;
    }

    /**
     * The live channels of a category, by num. Every caller asks for "all" stream types, the only
     * kind stored. No category gives no channels.
     */
    public ArrayList<DetailRecord> getChannels(String type, String categoryId) {
        ArrayList<DetailRecord> channels = new ArrayList<>();
        if (categoryId == null) {
            return channels;
        }
        try (Cursor c = getReadableDatabase().query("live_streams", DetailRecord.FIELDS, "category_id = ?",
                new String[]{categoryId}, null, null, "CAST(num AS INTEGER)")) {
            while (c.moveToNext()) {
                Map<String, String> fields = new HashMap<>();
                for (int i = 0; i < DetailRecord.FIELDS.length; i++) {
                    // The cursor's columns follow DetailRecord.FIELDS, so index i holds the field
                    // named FIELDS[i].
                    fields.put(DetailRecord.FIELDS[i], c.getString(i));
                }
                channels.add(new DetailRecord(fields));
            }
        }
        return channels;
    }

    /** Replaces a list with the panel's JSON objects; a missing or null field is stored as "". */
    private void replaceRows(String table, JSONArray items) throws JSONException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Map<String, String> row = new HashMap<>();
            for (String column : TABLES.get(table)) {
                // isNull is true both for an absent key and for JSON null, and both are stored as
                // an empty string; getString turns numbers into text, so num 10 is stored as 10.
                row.put(column, item.isNull(column) ? "" : item.getString(column));
            }
            rows.add(row);
        }
        replaceRows(table, rows);
    }

    private void replaceRows(String table, List<Map<String, String>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction: unless setTransactionSuccessful was
        // reached, endTransaction rolls back, so an exception keeps the earlier rows.
        db.beginTransaction();
        try {
            // Deleting every row first is what makes each insert method a replacement rather than
            // an append.
            db.delete(table, null, null);
            for (Map<String, String> row : rows) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, String> field : row.entrySet()) {
                    values.put(field.getKey(), field.getValue());
                }
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void clear(String... tables) {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : tables) {
            db.delete(table, null, null);
        }
    }
}
