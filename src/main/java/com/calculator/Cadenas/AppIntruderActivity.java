/*
 * Shows the intruder selfie list and, when the face-down option is on, acts when the phone is laid
 * face down. onCreate loads the stored paths from DbIntruderData, reverses them and hands them to
 * SelfieAdapter. removeSelfie and checkListSize keep the list, the adapter and the empty-state
 * view in step; an optional header shifts adapter positions by one. The accelerometer listener is
 * registered in onCreate and onResume and removed in onStop. onStop also starts a one-second timer
 * that closes this and the other open screens when a call rings, another process is in front, or
 * the screen is off.
 */
package com.calculator.Cadenas;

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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;
import calculator.applock.Utils;

import com.google.analytics.tracking.android.EasyTracker;

import customAdapters.SelfieAdapter;
import customAdapters.SelfieModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class AppIntruderActivity extends AppCompatActivity {

	/**
	 * Set in onCreate to the instance being created; being public and static, it stays reachable
	 * from other classes after this screen finishes.
	 */
	public static AppIntruderActivity act;
	TelephonyManager tmanager;
	PowerManager manager;
	LinearLayout llDemo;

	private SelfieAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private ArrayList<SelfieModel> data;
	/**
	 * True only on the first open after the "isNew" preference was set; it decides whether the
	 * adapter gets a header and whether positions are shifted by one.
	 */
	boolean addHeader = false;
	View   vNightMode;

	SensorManager         sensorManager;
	Sensor                accelerometerSensor;
	/**
	 * Face-down action read from "selectedPos": 0 opens the home screen, 1 launches the saved
	 * package and 2 opens the saved URL; any other value does nothing but still sets the latch.
	 */
	public int            newPosition;
	SharedPreferences     prefs;
	String                URLInput;
	/**
	 * Latch that lets one face-down lie trigger a single action; only a face-up reading clears it.
	 */
	boolean               isOpened;
	@Override
	protected void onPause () {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_intruder);

		act = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(AppIntruderActivity.this.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		// The flag is cleared at once, so the header appears on this open only; commit writes it
		// before the list is built.
		if( prefs.getBoolean("isNew", false)) {
			addHeader = true;
			edit.putBoolean("isNew", false);
			edit.commit();
		}
		vNightMode = findViewById(R.id.viewNightMode);
		Utils.setViewNightMode(vNightMode);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		llDemo = (LinearLayout)findViewById(R.id.llDemo);

		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());


		// Get All Selfie Images
		DbIntruderData db = new DbIntruderData(getApplicationContext());
		data = db.getAllPath();
		// Display order is the reverse of what getAllPath returns, and removeSelfie indexes into
		// this reversed list.
		Collections.reverse(data);

		adapter = new SelfieAdapter(getApplicationContext(), data,addHeader);
		recyclerView.setAdapter(adapter);
		// Must follow setAdapter, because on an empty list it calls adapter.removeHeader.
		checkListSize();

		try{
			boolean isFaceDown = prefs.getBoolean("faceDown",false);
			if (isFaceDown) {
				newPosition = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
				// get(0) throws when the device has no accelerometer; the empty catch then leaves
				// no listener registered.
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
					// Example: readings of -9.5 then -9.6 fire one action; a reading of 0 neither
					// fires nor resets; only a reading between 9 and 10 arms the next action.
					if(!isOpened)
					{
						// Set before the action runs, so a launch that throws still blocks repeats
						// until the phone faces up.
						isOpened = true;
						if(newPosition == 1)
						{
							String packageName = prefs.getString("Package_Name",null);
							Utils.launchApp(AppIntruderActivity.this.getApplicationContext(), getPackageManager(), packageName);
						}
						if(newPosition == 2) //URL
						{
							URLInput = prefs.getString("URL_Name",null);
							// An exception from parsing or starting the intent is swallowed by the
							// outer catch, as it is for the other actions.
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
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.intruder, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean b = false;
			if (item.getItemId() == R.id.action_settings) {
				startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
				b = true;
			}else if(item.getItemId() == android.R.id.home){
				this.onBackPressed();
			}
			// The home item sets no flag, so after onBackPressed it is still passed to super; the
			// settings item returns true on its own.
			return b || super.onOptionsItemSelected(item);
		}

	public void removeSelfie(int pos) {
		this.data.remove(pos);
		// With a header at adapter position 0, list index pos is adapter position pos+1; removing
		// index 2 notifies position 3.
		this.adapter.notifyItemRemoved(addHeader ? pos + 1 : pos);
		checkListSize();
	}
	
	public void checkListSize(){
		// An empty list drops the header, when there is one, and shows the demo view in place of
		// the list.
		if(this.data.size() <1 ) {
			if( addHeader)
				adapter.removeHeader();
			this.llDemo.setVisibility(View.VISIBLE);
		}else
			this.llDemo.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		// The listener is removed on every stop; onResume adds it back.
		try{if(sensorManager!=null) { sensorManager.unregisterListener(accelerometerListener); }}catch(Exception e){}
		EasyTracker.getInstance(this).activityStop(this);
		if(tmanager != null) {
			// One-shot timer: the task cancels its own Timer first, so the timer thread ends after
			// this run, which happens 1000 ms after onStop.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try{
						// A ringing call, or a foreground process that is not this package, closes
						// this screen and each other static screen that is non-null.
						if(Utils.isRinging(tmanager)||!Utils.getInActivityProcess(AppIntruderActivity.this.getApplicationContext()).equals(AppIntruderActivity.this.getPackageName()))
						{
							AppIntruderActivity.this.finish();
							if(SettingActivity.act!=null)	{ SettingActivity.act.finish(); }
							if(ApplockSettingActivity.act!=null)	{ ApplockSettingActivity.act.finish(); }
							if(ListApplicationActivity.act!=null)	{ ListApplicationActivity.act.finish(); }
							if(MainActivity.main!=null)	{ MainActivity.main.finish(); }
						}
						// Checked separately from the case above. With the screen off, the same
						// screens close and CalculatorActivity starts with CLEAR_TOP, which clears
						// any screens stacked above it in the task.
						if(!Utils.isScreenOn(manager))
						{
							AppIntruderActivity.this.finish();
							if(SettingActivity.act!=null)	{ SettingActivity.act.finish(); }
							if(ApplockSettingActivity.act!=null)	{ ApplockSettingActivity.act.finish(); }
							if(ListApplicationActivity.act!=null)	{ ListApplicationActivity.act.finish(); }
							if(MainActivity.main!=null)	{ MainActivity.main.finish(); }
							Intent intent = new Intent(AppIntruderActivity.this.getApplicationContext(), CalculatorActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}catch(Exception e){}
				}
			};
			timer.schedule(tt, 1000);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		// sensorManager is non-null only when face-down was enabled in onCreate, so this brings
		// back the listener that onStop removed.
		try{if(sensorManager!=null) { sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL); }}catch(Exception e){}
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

}
