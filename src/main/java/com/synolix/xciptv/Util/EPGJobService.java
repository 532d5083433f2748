/*
 * Runs a scheduled refresh that, when live channels are already stored and no other refresh is
 * running, downloads the provider's catalogue and programme guide again. onStartJob calls
 * doBackgroundWork, which checks timestamps kept in shared preferences, sets
 * Config.XCIPTV_PROCESS_STATUS to 1 and starts a chain of AsyncTasks. Each task starts the next
 * one from its onPostExecute, in this order: live streams, live categories, VOD streams, VOD
 * categories, series, series categories, then the XMLTV guide. The steps share the user
 * credentials, the stream database and the static JSON fields, so they must run one after another.
 * The last step clears the busy flag, stores the download times and calls jobFinished.
 */
package com.synolix.xciptv.Util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.synolix.xciptv.EPG.XmlTvParser;
import com.synolix.xciptv.database.StreamDatabase;
import com.synolix.xciptv.database.UserDatabase;
import com.synolix.xciptv.model.DetailRecord;
import com.synolix.xciptv.model.TripleRecord;
import com.synolix.xciptv.model.UserCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class EPGJobService extends JobService {
    private boolean jobCancelled = false;
    SharedPreferences sf;
    UserCredentials getUser;
    UserDatabase db = new UserDatabase(this);
    /**
     * Static, so every instance of the service shares these arrays, and each step overwrites them;
     * no step reads data left here by an earlier one, since results pass between steps only
     * through the database.
     */
    static JSONArray channelList;
    static JSONArray channel;
    static JSONArray programme;
    static ArrayList<HashMap<String, String>> arraylist;
    List<XmlTvParser.XmlTvProgram> programs = new ArrayList<>();
    List<XmlTvParser.XmlTvProgram> programs1 = new ArrayList<>();
    SimpleDateFormat dateFormat;
    private String now;
    ArrayList<TripleRecord> cat_list = new ArrayList<>();
    ArrayList<DetailRecord> tv_list_epg = new ArrayList<>();
    List<String> ch_Values = new ArrayList<>();
    String endTime = "";
    StreamDatabase db_stream = new StreamDatabase(this);
    /**
     * Kept so that DownloadEPGXML.onPostExecute, which runs long after onStartJob has returned,
     * can hand the same parameters to jobFinished.
     */
    private JobParameters jobParams;
    /**
     * Returns true only when a chain has started: the job then stays counted as running while the
     * work continues on AsyncTask threads, until the chain's last step calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("XCIPTV_TAG","Schedule Job started");
        jobParams = params;
        // The status is read before doBackgroundWork because that method sets it to 1 when it
        // starts the chain. Comparing the values before and after shows whether this call started
        // it: 0 then 1 returns true, while 1 then 1 (another run is busy) or 0 then 0 (skipped)
        // returns false.
        boolean idle = Config.XCIPTV_PROCESS_STATUS == 0;
        doBackgroundWork(params);
        return idle && Config.XCIPTV_PROCESS_STATUS == 1;
    }

    /**
     * Starts the chain only when live streams are stored, the busy flag is 0 and the
     * "epg_manual_download" key exists. It also starts when no download time is stored, or when
     * only the download time is stored. When both times are stored, it starts only if more than 6
     * hours have passed since the stored download time.
     */
    private void doBackgroundWork(final JobParameters params) {
        sf = getSharedPreferences(Config.BUNDLE_ID,MODE_PRIVATE);
        getUser = db.getUserCredentials();
        if(db_stream.getLiveStreamCount()>0) {
            if (Config.XCIPTV_PROCESS_STATUS == 0) {
                if (sf.contains("epg_manual_download")) {

                    if(sf.contains("epg_dl_time")) {
                        // Now is formatted and parsed back with the same pattern as the stored
                        // time, so both dates carry the same one-second precision before they are
                        // compared.
                        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        now = dateFormat.format(new Date());
                        long diff = 0;
                        Date startDate = null;
                        Date endDate = null;
                        try {
                            endDate = dateFormat.parse(now);
                            startDate = dateFormat.parse(sf.getString("epg_dl_time", null));
                            // If either string fails to parse, diff stays 0. When the database
                            // timestamp also exists, the run is then skipped as if the guide were
                            // fresh.
                            diff = Config.TimeDifferenceInHours(startDate, endDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if(sf.contains("epg_dl_to_db_time")){
                            // The check is strict: a diff of exactly 6 skips the run, and 7 starts
                            // it.
                            if(diff > 6) {
                                Config.XCIPTV_PROCESS_STATUS = 1;
                                new EPGJobService.TvGetChannelsList().execute();
                            }else
                                Log.d("XCIPTV_TAG","Skipping EPG Download. EPG Downloaded Less than 6 hrs ago.");
                        }else{
                            // Only the download time is stored here, so the chain starts without
                            // checking its age.
                            Config.XCIPTV_PROCESS_STATUS = 1;
                            new EPGJobService.TvGetChannelsList().execute();
                            Log.d("XCIPTV_TAG","EPG Downloaded Less than 6 hrs ago but DB not updated.");
                        }


                    }else{
                        // No download time is stored at all, so the chain starts with no age
                        // check.
                        Config.XCIPTV_PROCESS_STATUS = 1;
                        new EPGJobService.TvGetChannelsList().execute();
                    }

                }else
                    Log.d("XCIPTV_TAG","First Manual EPG download not completed...");
            } else
                Log.d("XCIPTV_TAG","Another Porcess is running...");
        }else
            Log.d("XCIPTV_TAG","TV Channels Database is empty...");

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("XCIPTV_TAG","Schedule Job cancelled before completion");
        jobCancelled = true;
        // Returning true asks JobScheduler to reschedule the job. This method does not stop the
        // AsyncTasks that are already running.
        return true;
    }

    /**
     * Last step of the chain, started by SeriesGetCategoriesList. It saves the provider's XMLTV
     * guide to a file, parses it into the stream database, and then ends the job.
     */
    public class DownloadEPGXML extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The guide arrays are replaced with empty ones on every run.
            channel = null;
            channel = new JSONArray();
            programme = null;
            programme = new JSONArray();

            // The username and password go into the query string, the same way as in the
            // player_api.php calls of the other steps.
            String myUrl = getUser.getServerUrl() + "/xmltv.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword();
            // the password is masked before logging
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            try {
                URL url = new URL(myUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = url.openStream();
                // The file goes under the app's data directory, at the same path that
                // Methods.deleteEPGXMLFile removes. mkdir creates only the last directory level.
                File file_path = new File("/data/data/" + Config.BUNDLE_ID);
                if (!file_path.exists())
                    file_path.mkdir();

                FileOutputStream output = new FileOutputStream(file_path + "/epg.xml");
                byte data[] = new byte[1024];
                long total = 0;
                int count, prevProgress = 0;
                // Copies the response to the file in 1024-byte chunks until read returns -1 at end
                // of stream. Only the first count bytes of each chunk are written, because the
                // last read can return fewer.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    int currentProgress = (int) total * 100 / fileLength;
                    if (currentProgress % 10 == 0 && prevProgress != currentProgress) {
                        prevProgress = currentProgress;
                    }
                    output.write(data, 0, count);
                }

                input.close();
                output.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Parsing runs only when the download above completed; a failed one returns null.
            XmlTvParser.TvListing tvListing = XmlTvParser.parse();
            // The parsed programmes are passed to the database in a single call.
            db_stream.insertEpgPrograms(tvListing.programs);

            // The busy flag is cleared here, after parsing and insertion, and is cleared again in
            // onPostExecute.
            Config.XCIPTV_PROCESS_STATUS = 0;
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Completed");

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            now = dateFormat.format(new Date());
            SharedPreferences.Editor editor = sf.edit();
            // Both timestamps feed the 6-hour check in doBackgroundWork. They are written only
            // after the guide insert has returned, and not after a failed download.
            if (json != null) {
                editor.putString("epg_dl_time", now);
                editor.putString("epg_dl_to_db_time", now);
            }
            editor.apply();
            editor.commit();
            Log.d("XCIPTV_TAG","=-=-=-=-=-=Schedule Job finished=-=-=-=-=-=");
            Config.XCIPTV_PROCESS_STATUS = 0;
            // Runs on the main thread after everything has been inserted. Passing false ends the
            // job that onStartJob kept running by returning true, and asks for no reschedule. This
            // call is made even when the download failed.
            jobFinished(jobParams, false);
        }
    }

    /**
     * Sixth step, started by SeriesGetList. It fetches the series categories, records the time and
     * starts the guide download.
     */
    public class SeriesGetCategoriesList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_series_categories";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                // On a JSONException nothing is inserted. doInBackground still returns "result",
                // so the chain goes on.
                db_stream.insertSeriesCategories(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Completed");

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            now = dateFormat.format(new Date());
            SharedPreferences.Editor editor = sf.edit();
            // This timestamp is written after every run of this step, whether or not the insert
            // succeeded.
            editor.putString("tvvodseries_dl_time", now);
            editor.apply();
            editor.commit();

            // Hands off to the guide download, which is the only step that calls jobFinished.
            new EPGJobService.DownloadEPGXML().execute();
        }
    }

    /**
     * Fifth step, started by VODGetCategoriesList. It fetches the full series list and then starts
     * SeriesGetCategoriesList.
     */
    public class SeriesGetList extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_series";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                // A response that is not a JSON array skips the insert, and the chain still
                // continues.
                db_stream.insertSeries(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Completed");


            new EPGJobService.SeriesGetCategoriesList().execute();
        }
    }

    /**
     * Fourth step, started by VodGetList. It fetches the VOD categories and then starts
     * SeriesGetList.
     */
    public class VODGetCategoriesList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                db_stream.insertVodCategories(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Completed");

            new EPGJobService.SeriesGetList().execute();
        }
    }

    /**
     * Third step, started by TvGetCategoriesList. It fetches the VOD streams and then starts
     * VODGetCategoriesList.
     */
    public class VodGetList extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                db_stream.insertVodStreams(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Completed");

            new EPGJobService.VODGetCategoriesList().execute();
        }
    }

    /**
     * Second step, started by TvGetChannelsList. It refills the live categories, which the first
     * step cleared, and then starts VodGetList.
     */
    public class TvGetCategoriesList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                db_stream.insertLiveCategories(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Completed");

            new EPGJobService.VodGetList().execute();
        }
    }

    /**
     * Step one, started by doBackgroundWork. It empties the stream and category data once the
     * live streams have been read.
     */
    public class TvGetChannelsList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG","=-=-=-=-=-=Scuedule Job Started=-=-=-=-=-=");
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Started");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Creating service handler class instance
            arraylist = new ArrayList<HashMap<String, String>>();
            channelList = new JSONArray();
            String myUrl = getUser.getServerUrl() +"/player_api.php?username=" + getUser.getUsername() + "&password=" + getUser.getPassword() + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", myUrl.replace("&password=" + getUser.getPassword(), "&password=****"));
            WebServiceAdapter sh = new WebServiceAdapter();

            // Making a request to url and getting response
            String jsonStr = sh.getJSONFromUrl(myUrl);

            try {
                channelList = new JSONArray(jsonStr);
                // The old streams and categories are cleared only after the response has parsed as
                // a JSON array, so a malformed response leaves the stored data in place.
                db_stream.clearStreamData();
                db_stream.clearCategoryData();
                db_stream.insertLiveStreams(channelList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The return value is not used. onPostExecute starts the next step whatever it
            // receives.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Canceled");
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            // The next step is queued before the completion message is logged, so in the log the
            // two steps' messages can appear in either order.
            new EPGJobService.TvGetCategoriesList().execute();

            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Completed");
        }
    }
}
