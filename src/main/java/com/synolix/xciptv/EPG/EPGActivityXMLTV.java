/*
 * Shows a TV guide grid built from a downloaded XMLTV file, with category buttons across the top,
 * channel names down the left and programme buttons along a 36-hour timeline. onCreate starts
 * TvGetCategoriesList when the guide file exists; otherwise it opens UpdateLiveTVEPG, and onResume
 * reloads after that screen returns. Loading runs TvGetCategoriesList, TvSetupCategoriesListview,
 * TvGetChannelsList, SetupTimeLine, getEPGListFromDB and then SetupChannelEPG once per channel;
 * the two AsyncTasks read the stream database in the background and the rest builds views on the
 * main thread. Horizontal positions share one scale of a quarter screen width per hour, counted
 * from grid_start, and tapping a programme opens PlayStreamEPGActivity for its channel.
 */
package com.synolix.xciptv.EPG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.multplaytv.multplaytvbox.R;
import com.synolix.xciptv.PlayStreamEPGActivity;
import com.synolix.xciptv.UpdateContents.UpdateLiveTVEPG;
import com.synolix.xciptv.Util.Config;
import com.synolix.xciptv.database.UserDatabase;
import com.synolix.xciptv.database.StreamDatabase;
import com.synolix.xciptv.model.DetailRecord;
import com.synolix.xciptv.model.TripleRecord;
import com.synolix.xciptv.model.UserCredentials;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPGActivityXMLTV extends Activity{
	
	Runnable runnableHideDialogHandler;
	private ProgressDialog dialog;
	ListView listview_cat_cu;
	/**
	 * start and end are overwritten for each programme SetupChannelEPG examines and hold its times
	 * as yyyyMMddHHmmss after any time shift; title holds the programme being drawn.
	 */
	public String id, title, stop_timestamp, description, start_timestamp, category_id, category_name, start, end, lang;
	private String first_btn_title = "no";
	ArrayList<TripleRecord> cat_list = new ArrayList<TripleRecord>();
	ArrayList<DetailRecord> tv_list = new ArrayList<>();
	ArrayList<DetailRecord> tv_list_epg = new ArrayList<>();
	JSONArray categorieslList;
	/**
	 * Static, so every instance of the activity shares it; it holds the channels of the most
	 * recently loaded category and is read by getStreamID and the programme click handler.
	 */
	static JSONArray channelList;
	static JSONArray channelList_filtered;
	ArrayList<HashMap<String, String>> arrayContent;
	ArrayList<HashMap<String, String>> arraylist;
	Button btn_update_epg;
	Handler hideDialogHandler;
	FrameLayout layout_channel_list_cu, layout_epg_holder_cu, layout_cat_button;
	Button epg_title, cat_title;
	/**
	 * dm is a whole-number density ratio used for the 2 * dm gap between buttons; display_width
	 * and display_height drive every size and position in the grid.
	 */
	int dm, display_width, display_height; 
	private String now;
	/**
	 * grid_start is the current time rounded down to the hour, and every programme position is
	 * measured from it; grid_end is the time of the last timeline header.
	 */
	public String grid_start, grid_end;
	/**
	 * Counts the channel rows drawn so far; SetupChannelEPG derives each row's top margin from it,
	 * and SetupTimeLine resets it.
	 */
	int rowNumber = 0;
	SharedPreferences sf;
	private String whichEPGSourceToUse;
	SimpleDateFormat df_epg, dateFormat;
	UserDatabase db;
	StreamDatabase db_stream;
	UserCredentials getUser;
	public String[] Ct_Values;
	/**
	 * Hours and minutes added to every XMLTV start and stop time before it is compared or placed;
	 * both zero means the times are used as read.
	 */
	int timeShiftHR, timeShiftMin;
	/**
	 * Set as a side effect of getStreamID and read right afterwards by the programme click
	 * handler.
	 */
	public String direct_source, position, epg_id;
	public String channel_id, c_name, c_id;
	
	private String previous_category_id = "0000000000";
	ArrayList<DetailRecord> tv_channels_list = new ArrayList<>();
	int retryCount = 0;
	/**
	 * Counts programmes drawn since the last category change; while it is 0, the next drawn button
	 * takes focus.
	 */
	int program_index = 0;
	int which_btn_index = 0;
	public String itemValue;
	private String endTime;
	Context context = this;
	JSONObject result;
	/**
	 * Counts launches of UpdateLiveTVEPG; onResume reloads only when it is exactly 1.
	 */
	int reloadtry;	
	List<XmlTvParser.XmlTvProgram> programs = new ArrayList<>();
	List<XmlTvParser.XmlTvProgram> programs_xml = new ArrayList<>();
	List<EPGProgramme> programs_db = new ArrayList<>();
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adjustFontScale(getResources().getConfiguration());
		setContentView(R.layout.activity_epg_xmltv);
		
		endTime = "";
		timeShiftHR = 0;
		timeShiftMin = 0;
		reloadtry = 0;
		whichEPGSourceToUse = "xml";
		
		dialog = new ProgressDialog(context);
		dialog.setMessage("Please Wait Loading TV Guide...");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		display_height = metrics.heightPixels;
		display_width = metrics.widthPixels;
		// Integer division by 160, so 240 dpi gives 1 and 480 dpi gives 3.
		dm = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		
		sf = context.getSharedPreferences(Config.BUNDLE_ID, MODE_PRIVATE);
		db = new UserDatabase(this);
		db_stream = new StreamDatabase(context);
		getUser = db.getUserCredentials();
		// Both keys must then hold integer strings, because Integer.parseInt throws on null or
		// non-numeric text.
		if (sf.contains("timeShiftHR")) {
			timeShiftHR = Integer.parseInt(sf.getString("timeShiftHR", null));
			timeShiftMin = Integer.parseInt(sf.getString("timeShiftMin", null));
		}
		
		listview_cat_cu = findViewById(R.id.listview_cat_cu);
		layout_epg_holder_cu = findViewById(R.id.layout_epg_holder_cu);
		layout_channel_list_cu = findViewById(R.id.layout_channel_list_cu);
		layout_cat_button = findViewById(R.id.layout_cat_button);
		btn_update_epg = findViewById(R.id.btn_update_epg);
		
		// Matches the XMLTV time layout that grid_start, grid_end and the programme times use, for
		// example 20xx0101143000.
		df_epg = new SimpleDateFormat("yyyyMMddHHmmss");
		dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		now =  dateFormat.format(new Date());
		
		
		btn_update_epg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Incrementing this lets onResume reload the guide when the update screen returns.
				reloadtry++;
				Intent updateIntent = new Intent(EPGActivityXMLTV.this, UpdateLiveTVEPG.class);
				startActivity(updateIntent);
			}
		});
		
		// The guide is drawn only from this file in the app's data directory; without it the
		// update screen is opened first.
		File xmltvEPGFile = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
		if (xmltvEPGFile.exists()) {
			Log.d("XCIPTV_TAG", "epg.xml File Exist......");
			new TvGetCategoriesList().execute();
		} else {
			Log.d("XCIPTV_TAG", "epg.xml File Not Exist......");
			reloadtry++;
			startActivity(new Intent(this, UpdateLiveTVEPG.class));
		}
	}
	
	
	public void TvSetupCategoriesListview() {
		layout_cat_button.removeAllViews();
		try {
			// The first category is the default selection, so previous_category_id makes a tap on
			// its button count as the same category.
			category_id = categorieslList.getJSONObject(0).getString("category_id");
			category_name = categorieslList.getJSONObject(0).getString("category_name");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		Config.CAT_NAME = category_name;
		previous_category_id = category_id;
		
		int btn_margin = 0;
		for (int i = 0; i < categorieslList.length(); i++) {
			cat_title = new Button(context);
			
			FrameLayout.LayoutParams btn_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// A screen 1920 px wide gives 480 px slots; each button is 480 - 2 * dm wide and
			// placed at 0, 480, 960 and so on, leaving a small gap.
			btn_params.width = display_width/4 - 2 * dm;
			btn_params.setMargins(btn_margin, 0, 0, 0);
			cat_title.setLayoutParams(btn_params);
			btn_margin += display_width/4;
			
			cat_title.setBackgroundColor(Color.parseColor("#032E4F"));
			cat_title.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));
			cat_title.setTextSize(16f);
			cat_title.setPadding(10, 0, 0, 0);
			cat_title.setGravity(Gravity.CENTER);
			try {
				cat_title.setText(categorieslList.getJSONObject(i).getString("category_name"));
				cat_title.setTag(categorieslList.getJSONObject(i).getString("category_id"));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			cat_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.show();
					Button b = (Button) v;
					// The tag carries the category id set when the button was built, while the
					// text carries its name.
					category_id = String.valueOf(b.getTag());
					// Tapping the category already shown only closes the dialog; a different one
					// reloads channels and redraws the whole grid.
					if(!previous_category_id.equals(category_id)){
						previous_category_id = category_id;
						category_name = b.getText().toString();
						Config.CAT_NAME = category_name;
						// Resetting this makes the first programme of the new category take focus.
						program_index = 0;
						new TvGetChannelsList().execute();
					}else{
						if(dialog.isShowing()){
							dialog.dismiss();
						}
						
						Log.d("XCIPTV_TAG", "Same Category......");
					}
				}
			});
			layout_cat_button.addView(cat_title);
		}
		// Loads the channels of the first category straight away, so the grid appears without a
		// tap.
		new TvGetChannelsList().execute();
	}
	
	
	private void SetupTimeLine() {
		// Both containers are cleared, because all rows and headers are rebuilt from scratch for
		// each category.
		layout_channel_list_cu.removeAllViews();
		layout_epg_holder_cu.removeAllViews();
		epg_title = null;
		cat_title = null;
		rowNumber = 0;
		try {
			// Seconds and minutes are zeroed, so a current time ending in 143752 gives a grid
			// starting at 140000.
			grid_start = getCurrentDateTime();
			Date mDateEPGStart = df_epg.parse(grid_start);
			SimpleDateFormat sdf_timeline = new SimpleDateFormat("E hh:mm a");
			Calendar epgTimelineCalender = Calendar.getInstance();
			epgTimelineCalender.setTime(mDateEPGStart);
			
			TextView channelTitle = new TextView(context);
			FrameLayout.LayoutParams channelTitle_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The channel column is a quarter of the width plus one eighth of the height wide, and
			// as tall as the header row, which is height / 14.
			channelTitle_params.width = display_width/4 + display_height/8;
			channelTitle_params.height = display_height/14;
			channelTitle_params.setMargins(0, 0, 0, 0);
			channelTitle.setLayoutParams(channelTitle_params);
			channelTitle.setTextSize(15f);
			channelTitle.setGravity(Gravity.CENTER);
			channelTitle.setText("CHANNELS");
			channelTitle.setBackgroundColor(Color.parseColor("#944804"));
			layout_channel_list_cu.addView(channelTitle);
			
			int timeline_margin = 0;
			// Draws 36 headers, one per hour, from grid_start onward.
			for (int i = 0; i <= 35; i++) {
				TextView epgTimeline = new TextView(context);
				
				if( i == 0){
					// Adding 0 for the first header makes it show grid_start itself; each later
					// header moves the calendar one hour on.
					epgTimelineCalender.add(Calendar.HOUR, 0);
				}else{
					epgTimelineCalender.add(Calendar.HOUR, 1);
				}
				
				FrameLayout.LayoutParams epgTimeline_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				epgTimeline_params.width = display_width/4 - 2*dm;
				epgTimeline_params.height = display_height/14;
				epgTimeline_params.setMargins(timeline_margin, 0, 0, 0);
				
				epgTimeline.setGravity(Gravity.LEFT);
				epgTimeline.setLayoutParams(epgTimeline_params);
				epgTimeline.setText(" " + sdf_timeline.format(epgTimelineCalender.getTime()));
				epgTimeline.setBackgroundColor(Color.parseColor("#944804"));
				epgTimeline.setTextSize(15f);
				epgTimeline.setPadding(0, 10, 0, 10);
				layout_epg_holder_cu.addView(epgTimeline);
				// One hour equals display_width / 4 pixels; SetupChannelEPG uses the same scale,
				// so programmes line up under these headers.
				timeline_margin += display_width/4;
				// After the loop this holds grid_start plus 35 hours.
				grid_end = df_epg.format(epgTimelineCalender.getTime());
			}
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		getEPGListFromDB();
	}
	
	
	private void getEPGListFromDB(){
		programs_db.clear();
		programs_xml.clear();
		
		tv_channels_list.clear();
		// The channels are read again on the main thread for the same category_id that
		// TvGetChannelsList used.
		tv_channels_list = db_stream.getChannels("all", category_id);
		// The whole XMLTV file is parsed on each redraw; programs is then shared with every
		// SetupChannelEPG call below.
		programs = XmlTvParser.parse().programs;
		whichEPGSourceToUse = "xml";
		for (int x = 0; x < tv_channels_list.size(); x++) {
			if (tv_channels_list != null && tv_channels_list.size() > 0) {
				// Channels without a guide id get no row at all.
				if (tv_channels_list.get(x).getEpgChannelId() == null || tv_channels_list.get(x).getEpgChannelId().equals("")) {
					continue;
				}
				SetupChannelEPG(tv_channels_list.get(x).getEpgChannelId(), tv_channels_list.get(x).getName(), "");
			}else{
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				
				Log.d("XCIPTV_TAG", "EPG Length  empty");
			}
		}
		// The dialog also closes when no channel of the category gets a row.
		HideDialog();
	}
		
	
	private void SetupChannelEPG(String epg_channel_id, String stream_name, String stream_id) {
		
		Log.d("XCIPTV_TAG", "EPG Loading From XML---------------------------------");
		int channel_title_height =  display_height/8;
		int channel_title_width =  display_width/4;
		int epg_row_height =  display_height/14;
		
		boolean epg_exists = false;
		// The row is claimed up front and given back at the end if the channel drew nothing.
		rowNumber++;
		int count = 0;
		int epgMarginLeft = 0;
		// Scans every programme for every channel, so the work grows with channels times
		// programmes; the matches are placed in list order.
		for (int j = 0; j < programs.size(); j++) {
			try {
				if (programs.get(j).channel.equals(epg_channel_id)) {
					// Config.getTimeShiftXMLTV is skipped when both shift values are zero.
					if(timeShiftHR == 0 && timeShiftMin == 0){
						start = programs.get(j).start;
						end = programs.get(j).stop;
					}else{
						start = Config.getTimeShiftXMLTV(programs.get(j).start, timeShiftHR, timeShiftMin);
						end = Config.getTimeShiftXMLTV(programs.get(j).stop, timeShiftHR, timeShiftMin);
					}
					
					// Only programmes ending after grid_start are drawn; one ending exactly at
					// grid_start is not.
					if (DateCompare(end, grid_start).equals("larger")) {
						epg_exists = true;
						
						title = programs.get(j).title;
						Date mDateEPGStart1 = df_epg.parse(start);
						Date mDateEPGEnd1 = df_epg.parse(end);
						
						// A channel title is added for each drawn programme, at the same position,
						// so the titles stack on one row.
						TextView channelTitle = new TextView(context);
						FrameLayout.LayoutParams channelTitle_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						channelTitle_params.width = channel_title_width + channel_title_height;
						channelTitle_params.height = channel_title_height - 2;
						// The top margin is (rowNumber - 1) * height / 8 + height / 14; on a 1080
						// px tall screen, row 1 starts at 77 px and row 2 at 212 px, just under
						// the header row.
						channelTitle_params.setMargins(0, (rowNumber * channel_title_height) + epg_row_height - channel_title_height, 0, 0);
						channelTitle.setLayoutParams(channelTitle_params);
						channelTitle.setPadding(10, 0, 0, 0);
						channelTitle.setGravity(Gravity.CENTER);
						channelTitle.setText(stream_name);
						channelTitle.setBackgroundColor(Color.parseColor("#011B32"));
						layout_channel_list_cu.addView(channelTitle);
						
						epg_title = new Button(context);
						
						// This is pixels per hour; multiplying by minutes and dividing by 60
						// converts minutes to pixels.
						int minuteWidth = display_width/4;
						// The first drawn programme starts at the left edge and spans grid_start
						// to its end, whatever its real start. On a 1920 px wide screen, an end 40
						// minutes after grid_start gives 40 * 480 / 60 = 320 px, less 2 * dm.
						if( count == 0){
							int minDiff1 = MinDiff(df_epg.parse(grid_start), mDateEPGEnd1);
							FrameLayout.LayoutParams btn_params;
							int minDiff;
							btn_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							minDiff = minDiff1 * (minuteWidth);
							btn_params.width = (minDiff/60) - 2 * dm;
							btn_params.height = channel_title_height - 2;
							btn_params.setMargins(0, (rowNumber * channel_title_height) + epg_row_height - channel_title_height, 0, 0);
							epg_title.setLayoutParams(btn_params);
							epg_title.setBackgroundColor(Color.parseColor("#0000FF"));
							epgMarginLeft += minDiff/60;
						}else{
							// Later programmes are sized by their own length and placed where the
							// previous one ended, so placement assumes each programme follows the
							// last without a gap.
							int minDiff2 = MinDiff(mDateEPGStart1, mDateEPGEnd1);
							FrameLayout.LayoutParams btn_params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							int minDiff3 = minDiff2 * (minuteWidth);
							btn_params2.width = (minDiff3/60) - 2 * dm;
							btn_params2.height = channel_title_height - 2;
							btn_params2.setMargins(epgMarginLeft, (rowNumber * channel_title_height) + epg_row_height - channel_title_height, 0, 0);
							epg_title.setLayoutParams(btn_params2);
							// A 30-minute programme on a 480 px per hour scale moves the next left
							// margin on by 240 px.
							epgMarginLeft += minDiff3/60;
							epg_title.setBackgroundColor(Color.parseColor("#032E4F"));
						}
						
						epg_title.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));
						epg_title.setTextSize(14f);
						epg_title.setPadding(10, 0, 0, 0);
						epg_title.setGravity(Gravity.CENTER);
						epg_title.setText(title);
						// The tag holds the channel name, which getStreamID later matches against
						// channelList.
						epg_title.setTag(stream_name);
						layout_epg_holder_cu.addView(epg_title);
						
						// Only the first programme drawn since the last category change takes
						// focus and is recorded in which_btn_index and first_btn_title.
						if (program_index == 0) {
							which_btn_index = layout_epg_holder_cu.getChildCount();
							first_btn_title = stream_name;
							epg_title.requestFocus();
						}
						
						epg_title.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								Button b = (Button) v;
								String button_text = b.getText().toString();
								Log.d("XCIPTV_TAG", button_text);
								Log.d("XCIPTV_TAG", b.getTag().toString());
								String channel_name = b.getTag().toString();
								// Must run first, because it sets direct_source and position,
								// which are read below.
								String stream_ID = getStreamID(channel_name);
								Intent in = new Intent(context, PlayStreamEPGActivity.class);
								
								// With no direct source, the URL becomes
								// host/live/username/password/streamId.extension, with the
								// extension taken from the streamFormat preference.
								if (direct_source.equals("")) {
									String stream_url_final = getUser.getHost() + "/live/" + getUser.getUsername() + "/" + getUser.getPassword() + "/";
									in.putExtra("streamurl", stream_url_final + stream_ID + "." + sf.getString("streamFormat", null));
								} else {
									in.putExtra("streamurl", direct_source);
								}
								
								in.putExtra("name", b.getTag().toString());
								in.putExtra("stream_id", stream_ID);
								// Both extras carry the same channelList of the current category.
								in.putExtra("c_array", channelList.toString());
								in.putExtra("c_array_filtered", channelList.toString());
								in.putExtra("category_list", categorieslList.toString());
								in.putExtra("position", position);
								context.startActivity(in);
							}
						});
						
						program_index++;
						count++;
						epg_exists = true;
					} else {
						// Each programme of the channel sets the flag, so after the loop it
						// reflects the last matching programme in list order.
						epg_exists = false;
					}
				}
			} catch (ParseException ex) {
				ex.printStackTrace();
				// A time that fails to parse stops the scan for this channel; the programmes
				// already drawn stay.
				break;
			}
		}
		// Gives the row number back when the channel has no programmes or its last matching one
		// ended by grid_start.
		if (!epg_exists){
			rowNumber--;
		}
		
		// Each channel pushes the dismissal back by one second.
		HideDialog();
	}
		
	private int MinDiff(Date d1, Date d2) {
		try {
			df_epg = new SimpleDateFormat("yyyyMMddHHmmss");
			// Milliseconds from d1 to d2; seconds are later dropped by integer division.
			long diff = d2.getTime() - d1.getTime();
			if (diff < 0) {
				Date startDate1 = df_epg.parse("24:00");
				Date endDate1 = df_epg.parse("00:00");
				diff = (startDate1.getTime() - d1.getTime()) + (d2.getTime() - endDate1.getTime());
			}
			//1 minute = 60 seconds
			//1 hour = 60 x 60 = 3600
			//1 day = 3600 x 24 = 86400
			long diffMinutes = diff / (60 * 1000) % 60;
			// Hours wrap at 24, so a 25 h 30 min difference returns 90 and a 2 h 15 min difference
			// returns 135.
			long diffHours = diff / ( 60*60 * 1000) % 24;
			return (int)(diffMinutes + (diffHours*60));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns "larger" when date is after date2, "smaller" when before, and "d1d2" when equal;
	 * callers test only for "larger".
	 */
	private String DateCompare(String date, String date2) {
		String compare;
		Date d1 = null;
		Date d2 = null;
		try {
			d1 = df_epg.parse(date);
			d2 = df_epg.parse(date2);
		} catch (ParseException ex) {
			ex.printStackTrace();
			// A time that does not parse compares as neither, so its programme is not drawn.
			return "";
		}
		if (d1.after(d2)) {
			compare = "larger";
		} else if (d1.before(d2)) {
			compare = "smaller";
		} else {
			compare = "d1d2";
		}
		return compare;
	}
	
	private String getCurrentDateTime(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date1 = new Date();
		String epg1 = dateFormat.format(date1);
		// Drops the last four characters, the minutes and seconds, and appends four zeros, so the
		// result is in the default time zone, rounded down to the hour.
		String epg2 = epg1.substring(0, epg1.length() - 4);
		epg2 += "0000";
		return epg2;
	}
	
	private String getStreamID(String channelName) {
		String stream_ID = "";
		// Every entry is checked, so when two channels share a name, the last one sets stream_ID,
		// direct_source and position.
		for (int i = 0; i < channelList.length(); i++) {
			try {
				JSONObject c = channelList.getJSONObject(i);
				if (c.getString("name").equals(channelName)) {
					stream_ID = c.getString("stream_id");
					direct_source = c.getString("direct_source");
					position = String.valueOf(i);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return stream_ID;
	}
	
	private void adjustFontScale(Configuration configuration) {
		// Forces a font scale of 1.0, so the system font-size setting does not change the fixed
		// text sizes of the grid; this runs before setContentView so the inflated layout uses it.
		configuration.fontScale = 1.0f;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		getBaseContext().getResources().updateConfiguration(configuration, metrics);
	}
	
	/**
	 * Converts dp to pixels, multiplying before dividing; 10 dp at 240 dpi gives 15.
	 */
	private int displayCalc(int dpfactor) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		EPGActivityXMLTV.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return (dpfactor * displaymetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("XCIPTV_TAG", "EPGActivityXMLTV-onResume()...");
		// Reloads only when one update launch is pending and the epg_manual_download preference
		// exists; the counter is cleared only when that reload starts.
		if(reloadtry == 1){
			if(sf.contains("epg_manual_download")){
				new TvGetCategoriesList().execute();
				reloadtry = 0;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes any pending dismissal and closes the dialog, so neither outlives the activity.
		if (runnableHideDialogHandler != null) {
			hideDialogHandler.removeCallbacks(runnableHideDialogHandler);
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	
	//---------Hide Dialog----------//
	private void HideDialog() {
		// Cancelling the previous runnable means only the most recent call's dismissal runs.
		if (runnableHideDialogHandler != null) {
			hideDialogHandler.removeCallbacks(runnableHideDialogHandler);
		}
		// Created on the calling thread, which is the main thread for every caller here, so the
		// dismissal runs there.
		hideDialogHandler = new Handler();
		runnableHideDialogHandler = new Runnable() {
			@Override
			public void run() {
				Log.d("XCIPTV_TAG", "Disapear Dilog....");
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};
		hideDialogHandler.postDelayed(runnableHideDialogHandler, 1000);
	}
	
	
	private class TvGetCategoriesList extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Runs off the main thread; the fields it fills are read in onPostExecute after the
			// task completes.
			categorieslList = null;
			categorieslList = new JSONArray();
			cat_list.clear();
			cat_list = db_stream.getCategories();
			arrayContent = new ArrayList<>();

			for (int i = 0; i < cat_list.size(); i++) {
				HashMap<String, String> category = new HashMap<>();
				category.put("category_id", cat_list.get(i).getFirst());
				category.put("category_name", cat_list.get(i).getSecond());
				category.put("parent_id", cat_list.get(i).getThird());
				arrayContent.add(category);
			}
			
			// Each category becomes a JSON object with category_id, category_name and parent_id,
			// in database order.
			categorieslList = new JSONArray(arrayContent);
			// Published through Config, so other screens can read the same category list.
			Config.CATEGORIES_LIST = categorieslList;
			Ct_Values = new String[categorieslList.length()];
			for (int c = 0; c < categorieslList.length(); c++) {
				try {
					JSONObject get = categorieslList.getJSONObject(c);
					Ct_Values[c] = get.getString("category_name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void s) {
			super.onPostExecute(s);
			
			try {
				// With no categories, the JSONException is caught and category_name and
				// category_id keep their earlier values.
				category_name = categorieslList.getJSONObject(0).getString("category_name");
				Config.CAT_NAME = category_name;
				category_id = categorieslList.getJSONObject(0).getString("category_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TvSetupCategoriesListview();
		}
	}
	
	
	private class TvGetChannelsList extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			arraylist = null;
			arraylist = new ArrayList<>();
			tv_list.clear();
			// Reads category_id at run time, so it loads whichever category was set on the main
			// thread before execute.
			tv_list = db_stream.getChannels("all", category_id);
			
			for (int i = 0; i < tv_list.size(); i++) {
				HashMap<String, String> channel = new HashMap<>();
				channel.put("num", tv_list.get(i).getNum());
				channel.put("name", tv_list.get(i).getName());
				channel.put("stream_type", tv_list.get(i).getStreamType());
				channel.put("stream_id", tv_list.get(i).getStreamId());
				channel.put("stream_icon", tv_list.get(i).getStreamIcon());
				channel.put("epg_channel_id", tv_list.get(i).getEpgChannelId());
				channel.put("added", tv_list.get(i).getAdded());
				channel.put("category_id", tv_list.get(i).getCategoryId());
				channel.put("custom_sid", tv_list.get(i).getCustomSid());
				channel.put("tv_archive", tv_list.get(i).getTvArchive());
				channel.put("direct_source", tv_list.get(i).getDirectSource());
				channel.put("tv_archive_duration", tv_list.get(i).getTvArchiveDuration());
				arraylist.add(channel);
			}
			// Replaces the shared static channelList used by getStreamID and the programme click
			// extras.
			channelList = new JSONArray(arraylist);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void s) {
			super.onPostExecute(s);
			// Redraws the timeline and every channel row for the newly loaded category.
			SetupTimeLine();
		}
	}
}
