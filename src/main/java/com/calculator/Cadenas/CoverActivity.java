/*
 * Lets the user turn the fake cover on or off; the choice is kept in the "isFakeCover" preference
 * and a tick image marks it. A click turns it off at once. Turning it on first runs
 * CoverTrialActivity for result 131 and is saved only when that returns RESULT_OK. The face-down
 * accelerometer action and the one-second closing check in onStop work as on the intruder screen.
 * Analytics start in onStart and stop in onStop.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;
import calculator.applock.Utils;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Timer;
import java.util.TimerTask;

public class CoverActivity extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * Set in onCreate to the instance being created, so other classes can reach it through the
	 * static field.
	 */
	public static CoverActivity act;
	
	FrameLayout	fl0 ,
				fl1 ;
	ImageView	iv0 ,
				iv1 ;

	/**
	 * One editor, created in onCreate, shared by onClick and onActivityResult; each change is
	 * committed right away.
	 */
	SharedPreferences.Editor edit;
	TelephonyManager tmanager;
	PowerManager manager;
	View   vNightMode;


	SensorManager         sensorManager;
	Sensor                accelerometerSensor;
	/**
	 * Face-down action from "selectedPos": 0 opens the home screen, 1 launches the saved package
	 * and 2 opens the saved URL.
	 */
	public int            newPosition;
	SharedPreferences     prefs;
	String                URLInput;
	/**
	 * Latch that stops repeated actions while the phone stays face down; a face-up reading clears
	 * it.
	 */
	boolean               isOpened;

	@Override
	protected void onPause () {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_fake_cover);

		act = this;
		vNightMode = findViewById(R.id.viewNightMode);
		Utils.setViewNightMode(vNightMode);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(CoverActivity.this.getApplicationContext());
		edit= prefs.edit();
		
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		fl0 = (FrameLayout)findViewById(R.id.flIcon0);
		fl1 = (FrameLayout)findViewById(R.id.flIcon1);
		
		fl0.setOnClickListener(this);
		fl1.setOnClickListener(this);
		
		iv0 = (ImageView)findViewById(R.id.ivTick0);
		iv1 = (ImageView)findViewById(R.id.ivTick1);
		
		// Only the enabled state moves the tick here; otherwise the tick visibility set in the
		// layout stays.
		if( prefs.getBoolean("isFakeCover", false)){
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.VISIBLE);
		}


		try{
			boolean isFaceDown = prefs.getBoolean("faceDown",false);
			if (isFaceDown) {
				newPosition = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
				// get(0) throws when the device has no accelerometer, and the empty catch skips
				// registering the listener.
				accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL);
			}
		}catch(Exception e){}
	}

	private SensorEventListener accelerometerListener = new SensorEventListener(){
		public void onAccuracyChanged(Sensor sensor, int acc) {
		}
		public void onSensorChanged(SensorEvent event) {
			try{
				float z =event.values[2];
				// React only when the device lies face down; facing up again lets the next face down act
				if(!(z >9 && z<10) && (z>-10 && z<-9))
				{
					// Example: readings of -9.5 then -9.6 act once; a reading of 9.8 clears the
					// latch; a reading of 0 changes nothing.
					if(!isOpened)
					{
						// Set before the action, so an action that throws still counts as done
						// until the phone faces up.
						isOpened = true;
						if(newPosition == 1)
						{
							String packageName = prefs.getString("Package_Name",null);
							Utils.launchApp(CoverActivity.this.getApplicationContext(), getPackageManager(), packageName);
						}
						if(newPosition == 2) //URL
						{
							URLInput = prefs.getString("URL_Name",null);
							Intent openUrlIntent =new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
							startActivity(openUrlIntent);
						}
						if(newPosition == 0)//Main Screen
						{
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}
					}
				}
				else if(z >9 && z<10)
					isOpened = false;
			}catch(Exception e){}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		// Unlike the intruder screen, the home item returns true here without reaching super.
		if(item.getItemId()==android.R.id.home){
			onBackPressed();
			b = true;
		}
		return b || super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Disabling needs no trial and is saved and shown at once.
		case R.id.flIcon0:
			iv0.setVisibility(View.VISIBLE);
			iv1.setVisibility(View.GONE);
			edit.putBoolean("isFakeCover", false);
			edit.commit();
			Toast.makeText(getApplicationContext(), "Fake Cover Disabled", Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.flIcon1:
			// Enabling waits for onActivityResult; request code 131 must match the checks there.
			startActivityForResult(new Intent(getApplicationContext(),CoverTrialActivity.class), 131);
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as the user backing out, keeps the previous setting and
		// only shows a hint.
		if( requestCode == 131 && resultCode == Activity.RESULT_OK){
			Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();
			edit.putBoolean("isFakeCover", true);
			edit.commit();
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.VISIBLE);
		}else if( requestCode == 131 && resultCode != Activity.RESULT_OK){
			Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		EasyTracker.getInstance(this).activityStart(this); 
		super.onStart();
	}
	@Override
	protected void onStop() {
		// The listener is removed on every stop and added back in onResume when sensorManager was
		// set.
		try {if(sensorManager!=null) { sensorManager.unregisterListener(accelerometerListener); }}catch(Exception e){}
		EasyTracker.getInstance(this).activityStop(this);
		if(tmanager != null) {
			// One-shot timer whose task cancels it first; the checks run on the timer thread 1000
			// ms after onStop.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try{
						// A ringing call, or a foreground process that is not this package, closes
						// this screen and each other static screen that is non-null.
						if(Utils.isRinging(tmanager)||!Utils.getInActivityProcess(CoverActivity.this.getApplicationContext()).equals(CoverActivity.this.getPackageName()))
						{
							CoverActivity.this.finish();
							if(ListApplicationActivity.act!=null)	{ ListApplicationActivity.act.finish(); }
							if(ApplockSettingActivity.act!=null)	{ ApplockSettingActivity.act.finish(); }
							if(SettingActivity.act!=null)	{ SettingActivity.act.finish(); }
							if(MainActivity.main!=null)	{ MainActivity.main.finish(); }
						}
						// Checked independently of the case above; with the screen off, the
						// screens close and CalculatorActivity starts with CLEAR_TOP.
						if(!Utils.isScreenOn(manager))
						{
							CoverActivity.this.finish();
							if(ListApplicationActivity.act!=null)	{ ListApplicationActivity.act.finish(); }
							if(ApplockSettingActivity.act!=null)	{ ApplockSettingActivity.act.finish(); }
							if(SettingActivity.act!=null)	{ SettingActivity.act.finish(); }
							if(MainActivity.main!=null)	{ MainActivity.main.finish(); }

							Intent intent = new Intent(CoverActivity.this.getApplicationContext(), CalculatorActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}catch(Exception e){e.printStackTrace();}
				}
			};
			timer.schedule(tt, 1000);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Restores the listener removed in onStop; this happens only when face-down was on at
		// onCreate.
		try{if(sensorManager!=null) { sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL); }}catch(Exception e){}
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

}
