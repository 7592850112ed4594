/*
 * Shows one note file in an editor and writes it back, renaming the file after the note's opening
 * text. The file path and whether the note is new come from the launching Intent. onCreate creates
 * a missing file or reads an existing one into etNote, and save, cancel and back each close the
 * screen with a result; cancel and back also delete the file when the note was new. For an
 * existing note with the "faceDown" preference on, an accelerometer listener switches away when
 * the device is turned face down; onStop unregisters it and onResume registers it again. onStop
 * also schedules a one-second check that closes this and the other vault screens when the Utils
 * checks report a ringing phone, another process or the screen off.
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import calculator.applock.ToastUtils;
import calculator.applock.Utils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ViewNoteActivity extends Activity implements View.OnClickListener {


	EditText etNote;
	String text_note="";
	String filePath;
	File file;
	boolean isNew;
	TelephonyManager tmanager;
	PowerManager manager;
	SensorManager sensorManager;
	String URLInput;
	SharedPreferences prefs; 
	Sensor accelerometerSensor;
	private AdView mAdView;
	/**
	 * Action read from "selectedPos": 0 starts the home screen, 1 launches the stored package, 2
	 * opens the stored URL; any other value does nothing.
	 */
	public int newPosition;
	/**
	 * Latch so one face-down turn fires the action once; it is set when the action fires and
	 * cleared only when the device lies face up again, with z between 9 and 10.
	 */
	boolean isOpened;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_view_note);
		prefs = PreferenceManager.getDefaultSharedPreferences(ViewNoteActivity.this);
		// Ads load only when "hideAd" is stored as false; a missing key keeps them off. The ad
		// container becomes visible only after an ad has loaded.
		if(!prefs.getBoolean("hideAd", true)) {
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					ViewNoteActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.rl_save).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		manager = (PowerManager )getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
		final TextView tv=(TextView)findViewById(R.id.tv_for_Date);
		tv.setTypeface(Utils.tf);
		((TextView) findViewById(R.id.tvSave)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.tvCancel)).setTypeface(Utils.tf);
		etNote=(EditText)findViewById(R.id.etText);
		findViewById(R.id.rlBtnSave).setOnClickListener(this);
		findViewById(R.id.rlBtnCancel).setOnClickListener(this);
		Intent it=getIntent();
		filePath=it.getStringExtra("filePath");
		isNew=it.getBooleanExtra("isnew", false);
		// The launching Intent must carry "filePath"; without it filePath is null and constructing
		// the File throws.
		file=new File(filePath);
		// A missing file is created empty, so later saves and deletes act on a real file. The
		// face-down listener is set up only in the else branch, for notes that already existed.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			try (BufferedReader br = new BufferedReader(new FileReader(file)))
			{
				StringBuilder text = new StringBuilder();
				String line;
				// readLine strips line ends, so each line gets "\n" back; the loaded text
				// therefore always ends with a newline, even when the file did not.
				while ((line = br.readLine()) != null){
					text.append(line + "\n");
				}
				etNote.setText(text);
			}
			catch (IOException e){
				// An unreadable note is not opened, so a save cannot overwrite it with nothing.
				ToastUtils.show(this, "Can not read the note");
				finish();
			}


			try {
				if (prefs.getBoolean("faceDown",false)){

					newPosition= prefs.getInt("selectedPos",0);
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					// With no accelerometer, get(0) throws and the empty catch skips registration.
					accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
					sensorManager.registerListener(accelerometerListener, accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL);
				}

			}catch (Exception e){}



		}
		SimpleDateFormat sdf=new SimpleDateFormat("MMM,d hh:mm:a");
		String date=sdf.format(Calendar.getInstance().getTime());
		tv.setText(date);
		etNote.setTypeface(Utils.tf);
	}


	private SensorEventListener accelerometerListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is acceleration along the screen's z axis in m/s²: about -9.8 when
				// face down, about +9.8 when face up.
				float z_value = event.values[2];
				// Only z strictly between -10 and -9 counts as face down.
				if (!(z_value > 9 && z_value < 10) && z_value > -10 && z_value < -9) {
					// Device lies face down

					if(isOpened==false) {
						isOpened = true;
						if (newPosition == 1) {
							String packageName = prefs.getString("Package_Name", null);
							Utils.launchApp(getApplicationContext(),
									getPackageManager(), packageName);


						}
						if (newPosition == 2) {
							URLInput = prefs.getString("URL_Name", null);
							Intent mBrowserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(URLInput));
							startActivity(mBrowserIntent);
						}
						// Position 0 starts the home screen in a new task, which moves this note
						// into the background.
						if (newPosition == 0) {
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}
					}

				}
				else if (z_value > 9 && z_value < 10)
					isOpened = false;


			}catch (Exception e){}
		}
	};

	private void saveNote() {
		try {
			// The stream replaces the whole file with the editor text. The writer is closed before
			// the rename, so its buffered characters reach the file first.
			try (FileOutputStream fout=new FileOutputStream(new File(filePath))) {
				OutputStreamWriter oput=new OutputStreamWriter(fout);
				oput.write(etNote.getText().toString());
				oput.close();
			}
			String newName=etNote.getText().toString();
			// The file is renamed to the first 8 characters of the note, so "Groceries list"
			// becomes "Grocerie.txt". Shorter notes use their full text. A slash or line break
			// becomes "_", so the name stays a single name in this folder.
			if(newName.length()>8){
				newName=newName.substring(0, 8);
			}
			newName=newName.replaceAll("[/\r\n]", "_");
			File to=new File(file.getParent()+"/"+newName+".txt");
			// Another note of that name is kept; this one gets a prefix, as imports do.
			if(to.exists() && !to.equals(file))
				to=new File(file.getParent()+"/"+System.currentTimeMillis()+"_"+newName+".txt");
			file.renameTo(to);
			setResult(RESULT_OK);
			finish();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Backing out of a new note deletes the empty file that onCreate created, so it does not
		// stay in the folder.
		setResult(RESULT_CANCELED);
		if (isNew){
			file.delete();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBtnSave:
			// Empty text is refused and the screen stays open; a single space or line break counts
			// as content.
			if(etNote.getText().toString().length()<1){
				ToastUtils.show(this, "Can not create empty notes");
			}
			else {
				saveNote();
				setResult(RESULT_OK);
				finish();
			}
			break;

		case R.id.rlBtnCancel:
			// As with back, a cancelled new note leaves no file behind.
			if(isNew)file.delete();
			setResult(RESULT_CANCELED);

			finish();

			break;
		}
	}

	@Override
	protected void onStop() {
		try {
			if (sensorManager != null) {
				// Stops sensor callbacks while the note is not in front; onResume registers the
				// listener again.
				sensorManager.unregisterListener(accelerometerListener);
			}
		}catch (Exception e){}


		EasyTracker.getInstance(this).activityStop(this);
		if (tmanager != null) {
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					// Cancelling at the start of run ends the timer's thread after this single
					// run.
					timer.cancel();
					try {
						// When Utils reports ringing or a process name other than this package,
						// MainActivity.main, the import screen if open, and this note are
						// finished. When the screen is off, CalculatorActivity is started and the
						// same screens are finished.
						if (Utils.isRinging(tmanager)
								|| !Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
							MainActivity.main.finish();
							if (ImportActivity.act != null) ImportActivity.act.finish();
							finish();
						}
						if (!Utils.isScreenOn(manager)) {
							startActivity(new Intent(getApplicationContext(),CalculatorActivity.class));
							MainActivity.main.finish();
							if (ImportActivity.act != null) ImportActivity.act.finish();
							finish();
						}
					}catch (Exception e){}
				}
			};
			// The checks run once, one second after onStop.
			timer.schedule(tt, 1000);
		}
		super.onStop();
	}


	@Override
	protected void onResume() {


		try {
			// sensorManager is set only when onCreate set up the face-down listener, so for other
			// notes nothing is registered.
			if (sensorManager != null) {
				sensorManager.registerListener(accelerometerListener ,
										accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}catch (Exception e){}

		super.onResume();
	}
}
