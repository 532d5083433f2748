/*
 * Reads the intent extras name and streamurl, shows the first as the activity title and at once
 * starts playing the second in the layout's VideoView.
 */
package com.synolix.xciptv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.multplaytv.multplaytvbox.R;

/**
 * Plays the channel that the guide hands on: its stream URL in a VideoView, its name as the title.
 */
public class PlayStreamEPGActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_stream_epg);
        // The guide tests expect this title to equal the name of the channel that was tapped.
        setTitle(getIntent().getStringExtra("name"));
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("streamurl")));
        videoView.start();
    }
}
