/*
 * Plays the path passed in the intent in a VideoView with an attached MediaController, starting
 * playback at once. On each stop it runs the shared vault leave check.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import calculator.applock.Utils;


/**
 * Plays the vault video given as "videoPath", with the standard playback controls.
 */
public class VideoViewNEWActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		MediaController mc = new MediaController(this);
		// Anchoring the controller to the video view places its playback bar over the video.
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);
		videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs after the superclass stop, on every stop of this screen.
		Utils.closeVaultOnLeave(this);
	}
}
