package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.MediaController;
import android.widget.VideoView;

import calculator.applock.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the vault video given as "videoPath", with the standard playback controls.
 */
public class VideoViewNEWActivity extends Activity {
	TelephonyManager tmanager;
	PowerManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);
		videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (tmanager != null) {
			// As on the other vault screens: one second after stopping, a ringing phone or another
			// app in front closes the vault, and a screen that went off also brings up the
			// calculator.
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					try {
						if (Utils.isRinging(tmanager)
								|| !Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
							finish();
							MainActivity.main.finish();
						}
						if (!Utils.isScreenOn(manager)) {
							startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
							finish();
							MainActivity.main.finish();
						}
					} catch (Exception e) {
					}
				}
			};
			new Timer().schedule(tt, 1000);
		}
	}
}
