/*
 * Wraps one stored live channel as a map from field name to string value, with one getter per
 * field. FIELDS is the single list of those names. StreamDatabase creates the live_streams columns
 * from it and reads cursor columns by its index, so adding or reordering a name changes both.
 */
package com.synolix.xciptv.model;

import java.util.Map;

/**
 * One live channel, with the fields of the panel's live-stream objects.
 */
public class DetailRecord {
    /** The panel's field names, which are also the columns of the stored live streams. */
    public static final String[] FIELDS = {"num", "name", "stream_type", "stream_id", "stream_icon",
            "epg_channel_id", "added", "category_id", "custom_sid", "tv_archive", "direct_source",
            "tv_archive_duration"};

    /**
     * The constructor keeps the given map itself, not a copy; a key the map lacks makes its getter
     * return null, while rows read from the database hold an empty string for fields the panel
     * left out.
     */
    private final Map<String, String> fields;

    /** @param fields a value for each of FIELDS */
    public DetailRecord(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getNum() {
        return fields.get("num");
    }

    public String getName() {
        return fields.get("name");
    }

    public String getStreamType() {
        return fields.get("stream_type");
    }

    public String getStreamId() {
        return fields.get("stream_id");
    }

    public String getStreamIcon() {
        return fields.get("stream_icon");
    }

    public String getEpgChannelId() {
        return fields.get("epg_channel_id");
    }

    public String getAdded() {
        return fields.get("added");
    }

    public String getCategoryId() {
        return fields.get("category_id");
    }

    public String getCustomSid() {
        return fields.get("custom_sid");
    }

    public String getTvArchive() {
        return fields.get("tv_archive");
    }

    public String getDirectSource() {
        return fields.get("direct_source");
    }

    public String getTvArchiveDuration() {
        return fields.get("tv_archive_duration");
    }
}
