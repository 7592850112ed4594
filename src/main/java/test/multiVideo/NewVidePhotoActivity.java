/*
 * Shows the videos of the bucket named by the "albumName" extra in a selectable grid and returns
 * the chosen paths to the caller. onCreate starts a background MediaStore query. When it finishes,
 * it sets the header, a circular thumbnail of the newest video and a MyGridVideoAdapter that
 * reports selection counts back through onItemSelected. The confirm, select-all and deselect-all
 * controls are handled in onClick. With the faceDown preference on, turning the phone face down
 * runs a stored action. onStop schedules a check one second later that closes related activities
 * on a ringing call, another foreground package or a screen that is off.
 */
package test.multiVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.ImportActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;

import interfaces.GalleryItemSelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import test.multiImage.ImagesImageModel;

public class NewVidePhotoActivity extends Activity implements View.OnClickListener,
		GalleryItemSelectListener {
	/**
	 * Stays null until the load finds at least one video, which is why onClick checks it.
	 */
	MyGridVideoAdapter adapter;
	private GridView mGridView = null;
	String URLInput;
	PowerManager manager;
	TelephonyManager tmanager;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	SharedPreferences prefs;
	/**
	 * Set when a face-down action has fired and cleared when the device faces up, so one turn
	 * triggers one action.
	 */
	boolean isOpened;
	/**
	 * Action picked from the "selectedPos" preference: 0 opens the home screen, 1 launches the
	 * package stored under "Package_Name", and 2 opens the URL stored under "URL_Name".
	 */
	public int newPosition;

	ImageView ivThumb;
	TextView tvName;
	TextView tvCount;
	TextView tvSelected;
	boolean isFiles;

	@Override
	public void onStart() {

		super.onStart();
		// Analytics tracking is paired, started here and stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// sensorManager is only set when the faceDown preference is on. The listener is registered
		// again in onResume.
		try{
			if (sensorManager != null)
				sensorManager.unregisterListener(accelerometerListener);
			}catch(Exception e){}
		if (tmanager != null) {

			// The task runs once after one second and cancels its own timer, so the timer thread
			// does not linger.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					// Any exception ends the whole check silently and skips the remaining finish
					// calls.
					try{
					// A ringing phone or a different package in the foreground closes this
					// activity and the others reached through their static references.
					if (Utils.isRinging(tmanager)
							|| !Utils.getInActivityProcess(getApplicationContext()).equals(
									getPackageName())) {

						MainActivity.main.finish();
						NewVideoAlbumActivity.act.finish();
						ImportActivity.act.finish();
						finish();
					}
					// This check runs even when the one above has already finished the activities.
					// With the screen off, the calculator screen is started before they close.
					if (!Utils.isScreenOn(manager)) {

						Intent intent = new Intent(getApplicationContext(),
								CalculatorActivity.class);
						startActivity(intent);
						MainActivity.main.finish();
						NewVideoAlbumActivity.act.finish();
						ImportActivity.act.finish();
						finish();
					}}catch(Exception e){}
				}
			};
			timer.schedule(tt, 1000);
		}

	}

	@Override
	protected void onPause() {

		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Registering here and unregistering in onStop means the listener only receives events
		// between resume and stop.
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		try{
		if (sensorManager != null)
			sensorManager.registerListener(accelerometerListener,
					accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}catch(Exception e){}
		super.onResume();
	}

	// Turning the phone face down runs the action chosen in the preferences
	private SensorEventListener accelerometerListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			try{
			// values[2] is acceleration along the z axis in m/s^2, near +9.8 face up and near -9.8
			// face down. For example, z = -9.5 fires the action, z = 9.6 re-arms it, and anything
			// from -9 to 9 leaves the state unchanged.
			float z_value = event.values[2];

			if ((z_value > 9.0f) && (z_value < 10.0f)) {
				isOpened = false;
			} else {
				if ((z_value > -10.0f) && (z_value < -9.0f)) {
					// isOpened makes the action fire once until the device faces up again.
					if (!isOpened) {
						isOpened = true;
						if (newPosition == 1) {
							String packageName = prefs.getString("Package_Name", null);
							Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
						}
						if (newPosition == 2) {
							URLInput = prefs.getString("URL_Name", null);
							Intent launchBrowser = new Intent(
									Intent.ACTION_VIEW, Uri.parse(URLInput));
							startActivity(launchBrowser);
						}
						if (newPosition == 0) {
							Intent it_Home = new Intent(Intent.ACTION_MAIN);
							it_Home.addCategory(Intent.CATEGORY_HOME);
							it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it_Home);
						}

					}
				}
			}}catch(Exception e){}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown. onDestroy clears the flag.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_images);
		
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		findViewById(R.id.head).setBackgroundColor(
				getResources().getColor(R.color.toolbar_color_unselected));
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mGridView = (GridView) findViewById(R.id.gridview);
		
		ivThumb = (ImageView) findViewById(R.id.iv_albumThumb);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		// The album thumbnail is a quarter of the width on each side, so w = 1080 gives
		// 1080*120/480 = 270 px.
		ivThumb.setLayoutParams(new RelativeLayout.LayoutParams(w * 120 / 480,
				w * 120 / 480));

		tvName = (TextView) findViewById(R.id.tv_albumName);
		tvName.setTypeface(Utils.tf);

		TextView tvHeader = (TextView) findViewById(R.id.textView1);
		tvHeader.setText("Video Gallery");
		tvHeader.setTypeface(Utils.tf);
		
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvSelected = (TextView) findViewById(R.id.tv_selected_count);
		tvCount.setTypeface(Utils.tf);
		tvSelected.setTypeface(Utils.tf);
		
		final String bucketName = getIntent().getStringExtra("albumName");
		
		// The MediaStore query runs in doInBackground. Views are touched only in onPreExecute and
		// onPostExecute, which run on the main thread.
		new AsyncTask<Void, Void, ArrayList<ImagesImageModel>>() {

			@Override
			protected void onPreExecute() {
				tvName.setText("Loading Videos");
				super.onPreExecute();
			}

			@Override
			protected ArrayList<ImagesImageModel> doInBackground(Void... params) {
				return videoListByAlbum(bucketName);
			}

			@Override
			protected void onPostExecute(ArrayList<ImagesImageModel> items) {
				// The string concatenation shows "null" when the extra is missing.
				tvName.setText(""+bucketName);
				tvCount.setText(items.size() + " Video(s)");
				// With no videos the header shows "0 Video(s)" and no adapter is set, so the grid
				// stays empty.
				if(items.size()>0){
					Glide.with(getApplicationContext()).load(items.get(0).path)
					.asBitmap()
					.centerCrop()
					.error(R.drawable.error_video)
					.into(new BitmapImageViewTarget(ivThumb) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							ivThumb.setImageDrawable(circularBitmapDrawable);
						}
					});
					adapter = new MyGridVideoAdapter(NewVidePhotoActivity.this,
							items, NewVidePhotoActivity.this);
					// The adapter hides toggles by default, and this screen shows them on every
					// cell.
					adapter.setVisible(View.VISIBLE);
					mGridView.setAdapter(adapter);
				}
			}

		}.execute();

		findViewById(R.id.rlGetSelected).setOnClickListener(this);
		
		findViewById(R.id.rlSelectAll).setOnClickListener(this);
		findViewById(R.id.rlDeselectAll).setOnClickListener(this);
		try {
			// If the device lists no accelerometer, get(0) throws and the catch leaves the
			// listener unregistered.
			if (prefs.getBoolean("faceDown", false)) {

				newPosition = prefs.getInt("selectedPos", 0);

				sensorManager = (SensorManager) this
						.getSystemService(Context.SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds one model per video in the bucket, newest first, with the path from the data column.
	 * On an exception, whatever was collected so far is returned.
	 */
	private ArrayList<ImagesImageModel> videoListByAlbum(String bucket) {

		ArrayList<ImagesImageModel> list = new ArrayList<ImagesImageModel>();
		Cursor cursor = null;
		try {
			String searchParams = "bucket_display_name = ?";
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
					searchParams, new String[] { bucket }, "datetaken DESC");

			// A null cursor makes getCount throw, so the catch returns the empty list.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Each row's data column holds the file path, and the display name is its last
					// segment via File.getName.
					String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					
					File f = new File(filePath);
					list.add(new ImagesImageModel(filePath, true, f.getName(),true));
				} while (cursor.moveToNext());
			}
			cursor.close();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			return list;
		}

	}

	@Override
	protected void onDestroy() {

		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rlGetSelected:
			// Selected paths are returned under "paths" with RESULT_OK. An empty selection, also
			// before the grid has its adapter, keeps the screen open and shows a toast.
			ArrayList<String> listPaths=adapter==null ? new ArrayList<String>() : adapter.getSelectedModel();
			if(!listPaths.isEmpty()){
				Intent it=new Intent();
				it.putExtra("paths", listPaths);
				setResult(RESULT_OK,it);
				finish();
			}else
				Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
			break;
		case R.id.rlSelectAll:
			if (adapter != null)
				adapter.setAllSelected();
			break;
		case R.id.rlDeselectAll:
			if (adapter != null)
				adapter.clearSelection();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemSelected(int count) {
		// Called by the adapter with its running total after each toggle, select-all or clear.
		tvSelected.setText(count+" items(s) selected");
	}

}
