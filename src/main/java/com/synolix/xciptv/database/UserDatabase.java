/*
 * Keeps at most one row in the user table of user.db. Saving deletes and then inserts inside one
 * transaction, and reading takes the first row or returns null when there is none. UpdateLiveTVEPG
 * reads it to build its panel requests. The four columns map one to one, in order, onto the
 * UserCredentials constructor.
 */
package com.synolix.xciptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.xciptv.model.UserCredentials;

/**
 * Holds the signed-in user of the IPTV panel. The constructor only keeps the context, so a service
 * may create this in a field initialiser.
 */
public class UserDatabase extends SQLiteOpenHelper {

    public UserDatabase(Context context) {
        super(context, "user.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (server_url TEXT, host TEXT, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the user that signed in, in place of any earlier one. */
    public void saveUserCredentials(UserCredentials user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_url", user.getServerUrl());
        values.put("host", user.getHost());
        values.put("username", user.getUsername());
        values.put("password", user.getPassword());
        // The delete and the insert share a transaction, so a failure part-way through keeps the
        // earlier user.
        db.beginTransaction();
        try {
            db.delete("user", null, null);
            db.insert("user", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The signed-in user, or null when there is none. */
    public UserCredentials getUserCredentials() {
        try (Cursor c = getReadableDatabase().query("user", new String[]{"server_url", "host", "username", "password"},
                null, null, null, null, null)) {
            // An empty table, as before the first sign-in, gives null, and the update then reports
            // failure.
            if (!c.moveToFirst()) {
                return null;
            }
            // The column indexes follow the projection above: server URL, host, username,
            // password.
            return new UserCredentials(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        }
    }
}
