/*
 * Helpers for local storage: one deletes the downloaded guide file at the path DownloadEPGXML
 * writes, and the others save and load a list of guide programmes as a JSON string in shared
 * preferences. saveArrayList, getArrayList and SfExist all use the given key both as the
 * preferences file name and as the entry key. A list saved under a key is therefore found by
 * SfExist and getArrayList with that same key.
 */
package com.synolix.xciptv.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synolix.xciptv.EPG.XmlTvParser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class Methods {
    public static void deleteEPGXMLFile(){
        File file_path = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
        if(file_path.exists())
            file_path.delete();
    }

    public static void saveArrayList(List<XmlTvParser.XmlTvProgram> list, String key, Context c){
        SharedPreferences prefs = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        // apply writes to disk in the background, but a later read in the same process sees the
        // new value straight away.
        editor.apply();
    }

    public static List<XmlTvParser.XmlTvProgram> getArrayList(String key, Context c){
        SharedPreferences prefs = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        // The TypeToken keeps the generic element type, so Gson builds XmlTvProgram objects and
        // not plain maps. When nothing is stored under the key, json is null and Gson returns null
        // rather than an empty list.
        Type type = new TypeToken<List<XmlTvParser.XmlTvProgram>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * True only when the preferences file named by sf holds an entry with that same name, as
     * written by saveArrayList.
     */
    public static boolean SfExist(String sf, Context c){
        SharedPreferences mPrefs = c.getSharedPreferences(sf, Context.MODE_PRIVATE);
        if (mPrefs.contains(sf))
            return true;
        else
            return false;
    }
}
