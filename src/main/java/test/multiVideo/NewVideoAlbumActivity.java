/*
 * Loads the device's video buckets from MediaStore on an AsyncTask into arrayListAlbums, then
 * shows them through MyGridAdapter in a ListView. Tapping a row starts NewVidePhotoActivity for a
 * result, passing the album name. An OK result with data is passed straight to this activity's
 * caller, and the activity finishes. When the faceDown preference is on, an accelerometer
 * listener, registered in onCreate and onResume and removed in onStop, runs the action chosen by
 * selectedPos once the device lies face down.
 */
package test.multiVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.ImportActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import test.multiImage.ImagesImageModel;

/**
 * Lists the video albums of the shared MediaStore; a tapped album opens NewVidePhotoActivity and
 * the "paths" it returns are passed back to this activity's caller.
 */
public class NewVideoAlbumActivity extends Activity implements OnItemClickListener {

	private ListView mListView;
	TextView tvLoading;
	/**
	 * tmanager and manager are read by the delayed check that onStop schedules.
	 */
	TelephonyManager tmanager;
	PowerManager manager;
	/**
	 * Default preferences, read for faceDown, selectedPos, Package_Name and URL_Name.
	 */
	SharedPreferences mSharedPrefs;

	/**
	 * Filled on the background thread and read on the UI thread in onPostExecute, which runs after
	 * the background work has finished.
	 */
	private ArrayList<ImagesImageModel> arrayListAlbums;
	MyGridAdapter adapter;

	/** Latest instance, finished by NewVidePhotoActivity when the vault closes. */
	public static Activity act;

	/**
	 * Latch, so one face-down turn runs the action only once; it is cleared when the device is
	 * turned face up.
	 */
	boolean isOpened;
	String URLInput;
	/**
	 * Face-down action: 0 opens the home screen, 1 launches the saved package, 2 opens the saved
	 * URL; any other value does nothing.
	 */
	public int newPosition;

	/**
	 * Request code that onActivityResult checks for.
	 */
	int REQ_VIDEOS = 901;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This flag is cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_album);

		// The static reference is replaced by each new instance.
		act = this;
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

		manager = (PowerManager) getSystemService(POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);

		tvLoading = (TextView) findViewById(R.id.textView2);
		tvLoading.setTypeface(Utils.tf);
		TextView tvHeader = (TextView) findViewById(R.id.textView1);
		tvHeader.setText("Video Albums");
		tvHeader.setTypeface(Utils.tf);

		arrayListAlbums = new ArrayList<ImagesImageModel>();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				tvLoading.setVisibility(View.VISIBLE);
				tvLoading.setText("Loading gallery...");
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// If the query throws part way through, the albums already added are still
					// shown.
					getVideoAlbumList();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Error getting Albums List,try again", Toast.LENGTH_LONG).show();
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// With no albums the loading text stays visible and becomes the empty message.
				if (arrayListAlbums.size() < 1) {
					tvLoading.setText("No Videos");
				} else {
					tvLoading.setVisibility(View.GONE);
					adapter = new MyGridAdapter(NewVideoAlbumActivity.this, arrayListAlbums);
					mListView.setAdapter(adapter);
				}
			}
		}.execute();

		try {
			// Any failure here, such as a device with no accelerometer making get(0) throw, is
			// swallowed and the face-down feature stays off.
			if (mSharedPrefs.getBoolean("faceDown", false)) {
				newPosition = mSharedPrefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * One entry per video bucket, the bucket with the newest video first: the folder of one of
	 * its videos as path and the folder's name as name.
	 */
	private void getVideoAlbumList() throws Exception {
		// The GROUP BY text refers to the first two of these columns by position: bucket id and
		// display name.
		final String[] PROJECTION_BUCKET = { VideoColumns.BUCKET_ID,
				VideoColumns.BUCKET_DISPLAY_NAME, VideoColumns.DATE_TAKEN,
				VideoColumns.DATA };
		// Closes the selection's parenthesis to group the rows into one per album
		final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
		// Orders the albums by their newest video.
		final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
		Cursor cur = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_BUCKET, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
		try {
		if (cur.moveToFirst()) {
			int bucketColumn = cur.getColumnIndex(VideoColumns.BUCKET_DISPLAY_NAME);
			int dataColumn = cur.getColumnIndex(VideoColumns.DATA);
			do {
				String bucket = cur.getString(bucketColumn);
				// Rows with a null or empty bucket name are skipped.
				if (bucket != null && bucket.length() > 0) {
					// The path and the shown name both come from the folder of the video the
					// grouped row returns, not from the bucket column.
					File f = new File(cur.getString(dataColumn));
					arrayListAlbums.add(new ImagesImageModel(f.getParent(), false, f.getParentFile().getName(), false));
				}
			} while (cur.moveToNext());
		}
		} finally {
			// The cursor is closed even when reading a row throws.
			cur.close();
		}
	}

	SensorManager sensorManager;
	Sensor accelerometerSensor;
	// Reacts once when the device is turned face down
	private SensorEventListener accelerometerListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accurancy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// Gravity along the screen's normal: about -9.8 when the device lies face down and
				// +9.8 face up.
				float z_value = event.values[2];
				// Example: z = -9.7 with the latch clear runs the action once; later face-down
				// readings are ignored until z is between 9 and 10.
				if (z_value > -10 && z_value < -9 && !isOpened) {
					isOpened = true;
					if (newPosition == 1) {
						String packageName = mSharedPrefs.getString("Package_Name", null);
						Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
					}
					if (newPosition == 2) {
						URLInput = mSharedPrefs.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
					}
					if (newPosition == 0) {
						Intent it_Home = new Intent(Intent.ACTION_MAIN);
						it_Home.addCategory(Intent.CATEGORY_HOME);
						it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it_Home);
					}
				} else if (z_value > 9 && z_value < 10) {
					isOpened = false;
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		try {
			// Readings stop while the activity is not visible; onResume registers the listener
			// again.
			if (sensorManager != null)
				sensorManager.unregisterListener(accelerometerListener);
		} catch (Exception e) {
		}
		// One second after stopping: a ringing phone or another app in front closes the vault's
		// screens; a screen that is off also reopens CalculatorActivity first.
		final Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer inside its only task ends the timer's thread after this
				// single run.
				timer.cancel();
				try {
					// Any exception in these checks ends them silently, including a null static
					// screen reference.
					if (Utils.isRinging(tmanager) || !Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())) {
						MainActivity.main.finish();ImportActivity.act.finish();
						finish();
					}
					// This runs even if the first check already finished the screens, so both can
					// act in one run.
					if (!Utils.isScreenOn(manager)) {
						startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
						MainActivity.main.finish();ImportActivity.act.finish();
						finish();
					}
				} catch (Exception e) {
				}
			}
		};
		timer.schedule(tt, 1000);
	}

	@Override
	protected void onResume() {
		try {
			// sensorManager is set only when faceDown was on in onCreate, so the listener is
			// registered again only in that case.
			if (sensorManager != null)
				sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(getApplicationContext(), NewVidePhotoActivity.class);
		// The album name is taken from the tapped row, which matches arrayListAlbums because the
		// adapter was built from that list.
		it.putExtra("albumName", arrayListAlbums.get(position).fileName);
		startActivityForResult(it, REQ_VIDEOS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen videos go back unchanged to the caller, closing the album list too.
		if (requestCode == REQ_VIDEOS && resultCode == RESULT_OK && data != null) {
			// The result Intent is passed on unchanged, so the caller reads the same paths extra.
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}
