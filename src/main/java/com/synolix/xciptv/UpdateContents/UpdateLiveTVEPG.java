/*
 * Runs as soon as it opens: shows a progress dialog, raises the shared busy flag in Config and
 * starts an AsyncTask. The task reads the stored user and fetches live categories, live streams
 * and the XMLTV guide from the panel. It stores the two lists, writes the guide file, then parses
 * that same file into the epg_programs table. Back on the main thread, a success records one
 * timestamp under three preference keys. Either outcome clears the busy flag, closes the dialog
 * and finishes the activity.
 */
package com.synolix.xciptv.UpdateContents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.synolix.xciptv.EPG.XmlTvParser;
import com.synolix.xciptv.Util.Config;
import com.synolix.xciptv.Util.WebServiceAdapter;
import com.synolix.xciptv.database.StreamDatabase;
import com.synolix.xciptv.database.UserDatabase;
import com.synolix.xciptv.model.UserCredentials;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The manual guide update: stores the panel's live categories and channels, downloads the XMLTV
 * guide to /data/data/BUNDLE_ID/epg.xml and stores its programmes, records the times that the
 * scheduled refresh reads, then finishes so that the guide screen reloads.
 */
public class UpdateLiveTVEPG extends Activity {
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please Wait Updating TV Guide...");
        dialog.show();
        // The busy flag is held until the update ends, so a scheduled refresh backs off.
        Config.XCIPTV_PROCESS_STATUS = 1;
        new UpdateEPG().execute();
    }

    private class UpdateEPG extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            UserCredentials getUser = new UserDatabase(UpdateLiveTVEPG.this).getUserCredentials();
            // With no signed-in user there is no panel to ask, so the update fails without
            // touching stored data.
            if (getUser == null) {
                return false;
            }
            String query = "?username=" + getUser.getUsername() + "&password=" + getUser.getPassword();
            String api = getUser.getServerUrl() + "/player_api.php" + query + "&action=";
            WebServiceAdapter sh = new WebServiceAdapter();
            try {
                // Everything is fetched before anything is stored, so a refused request stores nothing.
                JSONArray categories = new JSONArray(sh.getJSONFromUrl(api + "get_live_categories"));
                JSONArray channels = new JSONArray(sh.getJSONFromUrl(api + "get_live_streams"));
                String xmltv = sh.getJSONFromUrl(getUser.getServerUrl() + "/xmltv.php" + query);
                // WebServiceAdapter returns an empty body when a request fails, so this case means
                // the guide is unavailable.
                if (xmltv.isEmpty()) {
                    return false;
                }
                StreamDatabase db_stream = new StreamDatabase(UpdateLiveTVEPG.this);
                db_stream.insertLiveCategories(categories);
                db_stream.insertLiveStreams(channels);
                // mkdir creates only this one folder; the epg.xml path below is the same one
                // XmlTvParser reads.
                File file_path = new File("/data/data/" + Config.BUNDLE_ID);
                if (!file_path.exists())
                    file_path.mkdir();
                try (FileOutputStream output = new FileOutputStream(file_path + "/epg.xml")) {
                    output.write(xmltv.getBytes("UTF-8"));
                }
                // This must follow the write above, because parse reads the guide back from disk
                // rather than taking the downloaded string.
                db_stream.insertEpgPrograms(XmlTvParser.parse().programs);
                return true;
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            super.onPostExecute(updated);
            if (updated) {
                // The same keys and pattern that EPGJobService writes and reads.
                String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
                SharedPreferences.Editor editor = getSharedPreferences(Config.BUNDLE_ID, MODE_PRIVATE).edit();
                editor.putString("epg_manual_download", now);
                editor.putString("epg_dl_time", now);
                editor.putString("epg_dl_to_db_time", now);
                editor.apply();
            } else {
                Log.d("XCIPTV_TAG", "Manual EPG download failed");
            }
            // Cleared on both outcomes, so a failed update also lets the scheduled refresh run
            // again.
            Config.XCIPTV_PROCESS_STATUS = 0;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Finishing returns to the guide screen; the guide tests expect it to reload its rows
            // when it resumes.
            finish();
        }
    }
}
