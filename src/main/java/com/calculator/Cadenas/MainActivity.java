/*
 * Shows the contents of a private folder under the app's internal files directory as a list or a
 * grid, and lets the user open, import, move, delete or restore its entries. The folder being
 * shown is kept in the shared static TMP_DIRECTORY. getListFilesForCurrent reads that folder on a
 * background task, refills the static list_dirs and builds a fresh LazyAdapter for whichever view
 * isGrid selects. Tapping a folder descends into it, and back climbs to the parent until the root
 * folder name is reached. A long press switches the header into selection mode, and the restore,
 * move and delete actions read the adapter's selection; the restore and delete tasks drop each
 * finished row through removeShown. The lifecycle methods also handle ads and an optional
 * face-down accelerometer gesture, and after a stop they close the screen if the app has left the
 * foreground or the screen is off.
 */
package com.calculator.Cadenas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.ListApplicationActivity;
import calculator.applock.ToastUtils;
import calculator.applock.Utils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import customAdapters.DialogUnhideListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import lazyloader.adapter.LazyAdapter;

import org.apache.commons.io.FileUtils;

/**
 * The activity is its own click, item-click and long-click listener, so onClick, onItemClick and
 * onItemLongClick each receive events from several views and branch on the view id or the row
 * position.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnClickListener,
		OnItemClickListener ,OnItemLongClickListener{

     /**
      * Request code used when a text note is opened; a RESULT_OK reply with this code reloads the
      * current folder so edits to the note show up.
      */
     private static final int REQ_MODIFY_NOTE = 423;
	/**
	 * Holds the URL read from preferences for face-down action 2, read again on every trigger.
	 */
	String URLInput;
	
	/**
	 * rl_header is the normal toolbar and rl_header_edit the selection toolbar; showHeaderEditView
	 * and hideHeaderEditView swap the two with animations. rlAdView is made visible only once a
	 * banner has loaded.
	 */
	RelativeLayout rl_header_edit,rl_header,rlAdView,rlAdd;
	/**
	 * Exactly one of these toggles is visible at a time: the one that switches to the other view
	 * mode.
	 */
	FrameLayout listStyle,  gridStyle;
	/**
	 * Replaced on every reload and every style toggle, so any selection held by the previous
	 * adapter is lost.
	 */
	LazyAdapter adapter;
	ListView lv;
	/**
	 * Static, so it outlives this instance. doInBackground replaces the reference, which is why
	 * onPostExecute always builds a new adapter instead of notifying the old one.
	 */
	public static ArrayList<ImageModel> list_dirs = new ArrayList<ImageModel>();
	GridView gv;
	TextView tvLoading;
	/**
	 * Set to the position of the last file opened in onItemClick.
	 */
	static int index;
    ImageButton applock;

	/**
	 * Created anew in each onResume while ads are enabled and set to null when they are hidden, so
	 * every show() is guarded by a null and isLoaded check.
	 */
	private InterstitialAd mInterstitial;
	int i;
	/**
	 * Static reference set in onCreate and used as the Context for dialogs, animations and started
	 * activities.
	 */
	public static MainActivity main;
	ImageButton add;
	
	public static final int RENAMEFILE = 0;
	public static final int MOVE = 1;
	public static final int DELETEFILE = 2;
	public static final int RESTOREFILE = 3;
	/**
	 * ADD_NEW and MOVE_FILES are request codes that onActivityResult matches to decide how to
	 * refresh after an import or a move.
	 */
	public static final int ADD_NEW = 98794;
	public static final int MOVE_FILES = 9510;
	/**
	 * isListSelected is true after descending into a folder and turns on the slide-in animation in
	 * onPostExecute. isGrid is persisted under "isGrid" and picks the list or the grid.
	 */
	boolean isListSelected, isBackPresed, isGrid = false;
	boolean isMainLocker;

	/**
	 * True while the selection header is shown; onBackPressed then leaves selection mode instead
	 * of navigating.
	 */
	boolean selecting;
	/**
	 * Armed by the first back press at the root and cleared 2000 ms later by a posted runnable.
	 */
	boolean doubleBackToExitPressedOnce;
	/**
	 * Copy of the rows from the last load, refilled in doInBackground and cleared before each
	 * reload triggered by a result.
	 */
	ArrayList<ImageModel> f_list = new ArrayList<>();
	
	/**
	 * manager and tmanager are read by the delayed task started in onStop to check whether the
	 * screen is on and whether a call is ringing.
	 */
	PowerManager manager;
	TelephonyManager tmanager;
	/**
	 * Name of the root folder; when the current folder's name matches it, ignoring case and
	 * whitespace, back offers to exit instead of climbing.
	 */
	private String codeWord = "locker1762";

	String appDirPath;
	
	private AdView mAdView;

	/**
	 * Starts analytics tracking for this activity; onStop sends the matching activityStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}
	/*** FACE DOWN GESTURE ***/
	boolean isOpened,isNothanks;
	/**
	 * Filled only when the face-down gesture is enabled; onStop unregisters the listener and
	 * onResume registers it again.
	 */
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	/**
	 * Chosen face-down action, read from "selectedPos": 0 opens the home screen, 1 launches a
	 * saved package, 2 opens a saved URL.
	 */
	public int newPosition;
	SharedPreferences mSharedPrefs;
	/**
	 * Reads only values[2], the axis through the screen. Gravity alone puts about 9.8 m/s² there,
	 * so the bands 9..10 and -10..-9 catch the phone lying flat face up or face down, while tilted
	 * readings fall between them and change nothing. For example, 9.6 clears isOpened and a later
	 * -9.7 fires the action. Any exception in the handler is swallowed.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {

			try {
				float z_value = event.values[2];
				// face up: the next face down may act again, face down: run the chosen action once
				if (z_value > 9 && z_value < 10) {
					isOpened = false;
				} else if (z_value > -10 && z_value < -9) {
					// isOpened is set here and cleared face up, so the face-down action runs
					// once however long the phone stays down.
					if (!isOpened) {
						isOpened = true;
						if (newPosition == 1) {
							// Launches the package stored under "Package_Name" in preferences.
							String packageName = mSharedPrefs.getString("Package_Name", null);
							Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
						}
                        if (newPosition == 2) {
                            // Opens the saved URL with whatever app handles ACTION_VIEW for it.
                            URLInput = mSharedPrefs.getString("URL_Name", null);
                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
                            startActivity(openUrlIntent);
                        }
                        if (newPosition == 0) {
                            // Brings up the launcher through the home intent, which covers this
                            // screen without finishing it.
                            Intent it_Home = new Intent(Intent.ACTION_MAIN);
                            it_Home.addCategory(Intent.CATEGORY_HOME);
                            it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it_Home);
                        }

					}
				}
			} catch (Exception e) {
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	/**
	 * Pauses the banner while the activity is not in front; onResume resumes it.
	 */
	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/**
	 * Unregisters the gesture so it cannot fire while the screen is not visible, then schedules a
	 * one-shot check on a timer thread.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception el) {

		}
		EasyTracker.getInstance(this).activityStop(this);
		if (tmanager != null) {
			// A new Timer is created on every stop. The task fires once, after 1000 ms, and
			// cancels its timer so the timer's thread ends.
			final Timer t = new Timer();
			TimerTask tt = new TimerTask() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					t.cancel();
					// Runs on the timer thread. It finishes when a call is ringing or the
					// foreground process is not this package. If the screen is off it also
					// finishes and starts CalculatorActivity with CLEAR_TOP.
					try {
						if (Utils.isRinging(tmanager)
								|| !Utils.getInActivityProcess(
								getApplicationContext()).equals(
								getPackageName())) {
							finish();
						}
						if (!Utils.isScreenOn(manager)) {
							finish();
							Intent intent = new Intent(getApplicationContext(),
									CalculatorActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			t.schedule(tt, 1000);
		}
	}

	/**
	 * Order matters here: preferences and mEdit are read first because the view setup, the delayed
	 * dialog and the first load all depend on isGrid, the sort flags and the editor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults are the list view, the stored order kept (not reversed), and folders before
		// files.
		isGrid = mSharedPrefs.getBoolean("isGrid", false);
		isNewFirst = mSharedPrefs.getBoolean("isNewFirst", false);
		foldersFirst = mSharedPrefs.getBoolean("foldersFirst", true);
		mEdit = mSharedPrefs.edit();
		// main must be set before the delayed dialog and the first load, since both use it as
		// their Context.
		main = MainActivity.this;

		rlAdView = (RelativeLayout) findViewById(R.id.rl_ad);
		// load the banner only if ads are not hidden
		if (!mSharedPrefs.getBoolean("hideAd", true)) {
			// mAdView stays null when ads are hidden; onPause, onResume and onDestroy check for
			// that.
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());
			mAdView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// The ad container stays hidden until a banner actually arrives.
					rlAdView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}

		vNightMode = findViewById(R.id.viewNightMode);
		Utils.setViewNightMode(vNightMode);

		// tvLoading shows "Loading data..." during a load and the add-files message when the
		// folder is empty.
		tvLoading = (TextView) findViewById(R.id.textView2);
		tvLoading.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView3)).setTypeface(Utils.tf);

		// appUse counts finished sessions, because onDestroy stores appUse + 1. It therefore reads
		// 10 on the eleventh creation, and only then can the second condition below hold.
		appUse = mSharedPrefs.getInt("appUse", 0);
		// forget hint dialog , if app use = 10
		if (mSharedPrefs.getBoolean("showHinttNew", true) //if user enables forget dialog
				|| (!mSharedPrefs.getBoolean("forgetHintNew", false) && appUse == 10)) {
			// show dialog after 1 sec
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
                    // Posted on the main thread 1000 ms after creation, so the dialog opens over
                    // the loaded screen.
                    DialogUtils.showForgetDialog(main,mEdit);

				}
			}, 1000);
		}

		manager = (PowerManager) (getSystemService(Context.POWER_SERVICE));
		tmanager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Static flag on LazyAdapter, reset before any new adapter is built; the style toggles
		// reset it the same way.
		LazyAdapter.isFilledView = false;

		// calculate height and width of screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen height and width are stored in shared static fields for other classes to read.
		com.example.albumwisegallary.Utils.h = metrics.heightPixels;
		com.example.albumwisegallary.Utils.w = metrics.widthPixels;

		rl_header = (RelativeLayout) findViewById(R.id.header);
		rl_header.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		rlAdd = (RelativeLayout) findViewById(R.id.rl_addBtn);

		rl_header_edit = (RelativeLayout) findViewById(R.id.header_edit);
		// An existing TMP_DIRECTORY is kept, so a recreated screen reopens the folder last shown;
		// otherwise it starts at <files dir>/locker1762.
		if (com.example.albumwisegallary.Utils.TMP_DIRECTORY == null)
			com.example.albumwisegallary.Utils.TMP_DIRECTORY = getFilesDir() + "/locker1762";
		File f = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY);
		// The root must exist, because getDirList walks the array that listFiles returns for it.
		if (!f.exists()) {
			f.mkdirs();
		}

		// import files button click listener
		add = (ImageButton) findViewById(R.id.add_btn);
		add.setOnClickListener(this);

		gridStyle = (FrameLayout) findViewById(R.id.grid_style);
		gridStyle.setOnClickListener(this);
		listStyle = (FrameLayout) findViewById(R.id.list_style);
		listStyle.setOnClickListener(this);

		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);

		applock = (ImageButton) findViewById(R.id.btn_applock);
		applock.setOnClickListener(this);

		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(this);
		gv = (GridView) findViewById(R.id.gridView1);
		gv.setOnItemClickListener(this);
		gv.setOnItemLongClickListener(this);
		// In grid mode the list toggle is the one shown, and the reverse in list mode.
		if (isGrid) {
			listStyle.setVisibility(View.VISIBLE);
			gridStyle.setVisibility(View.GONE);
		} else {
			gridStyle.setVisibility(View.VISIBLE);
			listStyle.setVisibility(View.GONE);
		}
          /*Set files data in Listview*/
		getListFilesForCurrent();

		// While the "isNew" preference is true, every creation also opens AppIntruderActivity.
		if (mSharedPrefs.getBoolean("isNew", false)) {
			Intent intent = new Intent(getApplicationContext(), AppIntruderActivity.class);
			startActivity(intent);
		}


		// Face-down gesture
		try {

			// get(0) throws when the device has no accelerometer; the surrounding catch then
			// leaves the gesture off.
			if (mSharedPrefs.getBoolean("faceDown", false)){

				newPosition =mSharedPrefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}} catch (Exception e) {

		}

	}

	/**
	 * Dispatches on the clicked view id. The restore, move and delete actions all read the current
	 * adapter's selection, so they depend on a completed load.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.rlCalc:
			// Finishes before starting the calculator, so back from the calculator does not return
			// here.
			finish();
			startActivity(new Intent(main, CalculatorActivity.class));
			overridePendingTransition(R.anim.shrink_to_middle,R.anim.grow_from_middle);
			break;

		case R.id.rlInfo:
			DialogUtils.showUninstallDialog(this, mEdit);
			
			break;
		case R.id.rlSort:
			showPopup();
			break;
		case R.id.grid_style:
			// isGrid is stored before the adapter is rebuilt over the same list_dirs, so the grid
			// layout is picked up and a later reload keeps the grid.
			isGrid = true;
			mEdit.putBoolean("isGrid", isGrid);
			mEdit.commit();
			LazyAdapter.layout = R.layout.raw_item_grid;
			LazyAdapter.isFilledView = false;
			listStyle.setVisibility(View.VISIBLE);
			gridStyle.setVisibility(View.GONE);
			adapter = new LazyAdapter(this, list_dirs,false);	

			gv.setAdapter(adapter);
			gv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);

			break;
		case R.id.list_style:
			isGrid = false;
			mEdit.putBoolean("isGrid", isGrid);
			mEdit.commit();
			LazyAdapter.layout = R.layout.raw_item_list;
			LazyAdapter.isFilledView = false;
			listStyle.setVisibility(View.GONE);
			gridStyle.setVisibility(View.VISIBLE);

			adapter = new LazyAdapter(this, list_dirs,false);

			lv.setAdapter(adapter);
			lv.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);

			break;
		case R.id.rlSetting:
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
			break;
		case R.id.rlCancel:
			hideHeaderEditView();
			break;
		case R.id.rlRestore:
			
			// Default restore target: the app-named folder on external storage, used when nothing
			// has set a target yet.
			if (com.example.albumwisegallary.Utils.appDirPath == null)
				com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"+ getResources().getString(R.string.app_name);

			final ArrayList<String> options = new ArrayList<String>();
			final ArrayList<String> paths = new ArrayList<String>();

			options.add( "Calculator folder (internal memory)");
			paths.add(com.example.albumwisegallary.Utils.appDirPath + "");

            // getExternalFilesDirs lists the primary storage first and removable volumes after it.
            // Stripping the per-app suffix turns, for example,
            // /storage/ABCD-1234/Android/data/<package>/files/Calculator into
            // /storage/ABCD-1234/Calculator. If the strip fails the path still contains the
            // package name, and that option is skipped.
            File[] aDirArray = ContextCompat.getExternalFilesDirs(getApplicationContext(),"Calculator");
            if (aDirArray != null && aDirArray.length > 1) {
                File aDir = new File(aDirArray[1],"");
                String extSdCard = aDir.getAbsolutePath().replace("/Android/data/"+ getPackageName()+ "/files", "");
                if (!extSdCard.contains(getPackageName())) {
                    options.add("Calculator folder (external sdcard)");
                    paths.add(extSdCard);
                }
            }

			final Dialog di = new Dialog(MainActivity.this,R.style.CustomDialogTheme);
			View view = getLayoutInflater().inflate(
					R.layout.dialog_restore_chooser, null);
			TextView title = (TextView) view.findViewById(R.id.textView1);
			title.setTypeface(Utils.tf);
			final ListView lvDest = (ListView) view.findViewById(R.id.lvDirs);
			lvDest.setAdapter(new DialogUnhideListAdapter(
					options,
					paths,
					getApplicationContext()
					));
			lvDest.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					di.dismiss();
					// The chosen path becomes appDirPath, which restore uses to replace the
					// TMP_DIRECTORY prefix of each source path. RestoreFilesAsync resets it when
					// it finishes.
					com.example.albumwisegallary.Utils.appDirPath = paths.get(pos);
					
					
					// The selection is read after the dialog closes; an empty selection shows a
					// toast and starts no task.
					ArrayList<ImageModel> models = adapter.getSelectedModel();
					if (models.size() < 1) {
						ToastUtils.show(MainActivity.this,"No items selected to restore");
						return;
					}
					if (com.example.albumwisegallary.Utils.appDirPath == null)
						com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory()+ "/" + getResources().getString(R.string.app_name);
					File dir = new File(com.example.albumwisegallary.Utils.appDirPath);
					if (!dir.exists())
						dir.mkdirs();

					new RestoreFilesAsync(models).execute();

				}

			});

			di.setContentView(view);
			di.show();
			break;
		case R.id.rlMove:
			// MoveFileActivity receives the selected paths, and its RESULT_OK is handled under
			// MOVE_FILES.
			ArrayList<String> selectedPaths = adapter.getSelectedPaths();
			if (selectedPaths.size() > 0) {
				Intent it = new Intent(getApplicationContext(),MoveFileActivity.class);
				it.putExtra("filePaths", selectedPaths);
				startActivityForResult(it, MOVE_FILES);
			} else {
				ToastMessage("Select atleast one item");
			}
			
			break;
		case R.id.rlDelete:
			final Dialog d = new Dialog(MainActivity.this,R.style.CustomDialogTheme);
			View v = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			
			((TextView) v.findViewById(R.id.textView1)).setTypeface(Utils.tf);
			((TextView) v.findViewById(R.id.tv_dialogText)).setTypeface(Utils.tf);
			
			d.setContentView(v);
			v.findViewById(R.id.rlConfirm).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The selection is read when the user confirms, not when the dialog
							// opens.
							ArrayList<ImageModel> models = adapter.getSelectedModel();
							d.dismiss();
							if (models.size() < 1) {
								ToastUtils.show(MainActivity.this,"No items selected to delete");
								return;
							}
							new deleteFilesAsync(models).execute();
						}
					});
			v.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							d.dismiss();
						}
					});
			
			d.show();
			
			break;
		case R.id.add_btn:
			
			// ImportActivity reports back under ADD_NEW, which reloads the folder and may show the
			// rating dialog.
			startActivityForResult(new Intent(getApplicationContext(),ImportActivity.class),ADD_NEW);
			
			break;
		case R.id.btn_applock:
			startActivity(new Intent(main, ListApplicationActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Enters selection mode with the pressed row already selected. Returning true consumes the
	 * event, so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showHeaderEditView(position);
		return true;
	}

	/**
	 * A file opens a viewer chosen by its type. A folder becomes the new TMP_DIRECTORY: the list
	 * is cleared and the adapter notified first, so the old rows disappear while the new folder
	 * loads. Any exception, such as a stale position, is swallowed.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		try {
			ImageModel model = list_dirs.get(pos);
			if (model.isFile) {
				index = pos;
				int type = model.type;
				if (type == com.example.albumwisegallary.Utils.TEXT_TYPE) {
					Intent it = new Intent(getApplicationContext(),ViewNoteActivity.class);
					it.putExtra("filePath", model.path);
					startActivityForResult(it, REQ_MODIFY_NOTE);
				} else if (type == com.example.albumwisegallary.Utils.IMAGE_TYPE) {
					Intent it = new Intent(getApplicationContext(), ViewImageActivity.class);
					it.putExtra("name", model.fileName);
					startActivity(it);
					// The interstitial is shown right after the viewer starts, and only if one has
					// finished loading.
					if (mInterstitial != null
							&& mInterstitial.isLoaded()) {
						mInterstitial.show();
					}
				} else if (type == com.example.albumwisegallary.Utils.VIDEO_TYPE) {
					Intent it = new Intent(getApplicationContext(),VideoViewNEWActivity.class);
					it.putExtra("videoPath", model.path);
					startActivity(it);
					if (mInterstitial != null
							&& mInterstitial.isLoaded()) {
						mInterstitial.show();
					}
				}

			} else {
				LazyAdapter.isFilledView = false;
				list_dirs.clear();
				adapter.notifyDataSetChanged();
				com.example.albumwisegallary.Utils.TMP_DIRECTORY = model.path;
				isBackPresed = false;
				isListSelected = true;
				getListFilesForCurrent();

			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Three cases. In selection mode, back only leaves it. At the root folder name, back goes to
	 * the double-press exit. Otherwise TMP_DIRECTORY moves to its parent, for example
	 * <root>/Trips/Beach to <root>/Trips, and the folder is reloaded.
	 */
	@Override
	public void onBackPressed() {
		if (selecting)
			hideHeaderEditView();
		else {
			File currentDir = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY);
			String last = currentDir.getName();
			if (last.trim().equalsIgnoreCase(codeWord))
				showExitDialog();
			else {
				com.example.albumwisegallary.Utils.TMP_DIRECTORY = currentDir.getParent();
				isListSelected = false;
				isBackPresed = true;
				Animation backP = AnimationUtils.loadAnimation(main,R.anim.exit);
				backP.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						getListFilesForCurrent();
					}
				});
				// With rows shown, the reload waits for the end of the exit animation; with none
				// it starts at once.
				if (list_dirs.size() > 0) {
					if (!isGrid) {
						lv.startAnimation(backP);
					} else {
						gv.startAnimation(backP);					
					}
				} else
					getListFilesForCurrent();

			}
		}

	}

	int appUse;
	View vNightMode;
	Editor mEdit;
	
	/**
	 * Acts only on RESULT_OK; a cancelled import, move or note edit leaves the list as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK ) {
			if( requestCode == ADD_NEW){
				
				
				// The uninstall dialog is posted 2000 ms later while the stored addCount is below
				// 2.
				if (mSharedPrefs.getInt("addCount", 0) < 2) {
					showUninstallDialog();
				}
				
				// rateCount goes up by one on each successful import. The dialog shows when the
				// count before the increment is 5 or 8, that is, on the sixth and ninth import,
				// unless neverRate is set. For example, a stored 5 shows the dialog and then
				// stores 6.
				int rateCount = mSharedPrefs.getInt("rateCount", 0);
				boolean neverRate = mSharedPrefs.getBoolean("neverRate", false);
				if (( rateCount == 5 || mSharedPrefs.getInt("rateCount", 0) == 8) && !neverRate) {
					DialogUtils.showRatingDialog(main,mSharedPrefs);
				}
				mEdit.putInt("rateCount", rateCount + 1);
				mEdit.commit();
				

				
				list_dirs.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				f_list.clear();
				ToastMessage("File Added");
				getListFilesForCurrent();

			} else if( requestCode == MOVE_FILES){
				// Leaves selection mode before reloading; the adapter exists here because a move
				// needs a selection.
				hideHeaderEditView();
				list_dirs.clear();
				adapter.notifyDataSetChanged();
				f_list.clear();
				ToastMessage("File(s) Moved");
				getListFilesForCurrent();
			} else if( requestCode == REQ_MODIFY_NOTE){
				list_dirs.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				f_list.clear();
				getListFilesForCurrent();
			}
			
		}
			
		
		
	}

	/**
	 * Deletes depth first, because File.delete cannot remove a folder that still has children. The
	 * caller deletes f itself afterwards, and callers pass only directories.
	 */
	private void deleteFilesIfExists(File f) {
		for (File fl : f.listFiles()) {
			if (fl.isDirectory()) {
				deleteFilesIfExists(fl);
				fl.delete();
			} else {
				fl.delete();
			}
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must be called from the main
	 * thread; the toast appears 1000 ms later.
	 */
	public void ToastMessage(final String msg) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this,
						msg + "", Toast.LENGTH_LONG).show();
			}
		}, 1000);
	}

	/**
	 * Shows the empty-folder message when the adapter has no rows; it never hides the message.
	 */
	private void checkListSize() {
		if (adapter.getCount() < 1) {
			tvLoading.setVisibility(View.VISIBLE);
			tvLoading.setText(getResources().getString(R.string.add_files_string));

		}
	}

	/**
	 * The first call arms the flag and shows a hint. A second call within 2000 ms starts
	 * CalculatorActivity, shows a loaded interstitial, and lets the default back handling finish
	 * this activity.
	 */
	private void showExitDialog() {
		if (doubleBackToExitPressedOnce) {

			startActivity(new Intent(getApplicationContext(),CalculatorActivity.class));
			if (mInterstitial != null
					&& mInterstitial.isLoaded()) {
				mInterstitial.show();

			} // Else Don't do anything

			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);

	}

	/**
	 * Removes the row by equality and notifies the adapter, so it must run on the main thread.
	 */
	public void updateAdapter(ImageModel object) {
		list_dirs.remove(object);
		adapter.notifyDataSetChanged();
		ToastMessage("File Exported");
	}

	public void updateAdapterDelete(ImageModel object) {
		list_dirs.remove(object);
		adapter.notifyDataSetChanged();
		ToastMessage("File Deleted");
	}

	/** For the delete and restore tasks: the row leaves the shown list on the UI thread. */
	void removeShown(final ImageModel model) {
		// Background tasks post the removal here so that the list the adapter reads is changed
		// only on the main thread. A row can stay on screen briefly until the posted runnable
		// runs.
		runOnUiThread(() -> { list_dirs.remove(model); adapter.notifyDataSetChanged(); });
	}

	/**
	 * The model is captured when the task is created, so later changes to list_dirs do not change
	 * which entry is deleted.
	 */
	public void deleteSingleFileMethod(int pos) {
		new deleteSingleFilesAsync(list_dirs.get(pos)).execute();
	}

	public void RestoreSingleFileMethod(int pos) {
		new RestoreSingleFileAsync(list_dirs.get(pos)).execute();

	}

	/**
	 * Delays the uninstall dialog by 2000 ms on the main thread.
	 */
	void showUninstallDialog() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				DialogUtils.showUninstallDialog(MainActivity.this, mEdit);
			}
		}, 2000);
	}

	/**
	 * Stores the session count that onCreate compares with 10; commit writes it before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (mEdit != null) {
			mEdit.putInt("appUse", appUse + 1);
			mEdit.commit();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * While ads are enabled, a new interstitial is requested on every resume. When ads are hidden,
	 * the banner container is hidden and the interstitial dropped. The gesture is registered or
	 * unregistered to match the current setting.
	 */
	@Override
	protected void onResume() {
		if (vNightMode != null) {
			Utils.setViewNightMode(vNightMode);
		}
		if (mSharedPrefs == null) {
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// load ads only if they are not hidden
		if ( !mSharedPrefs.getBoolean("hideAd", true)) {
			if (mAdView != null){
				mAdView.resume();
			}
			mInterstitial = new InterstitialAd(getApplicationContext());
			mInterstitial.setAdUnitId(getResources().getString(R.string.intertitial_setting_sound_vibrate));
			mInterstitial.loadAd(new AdRequest.Builder().build());
		} else {
			if (rlAdView != null) {
				mInterstitial = null;
				rlAdView.setVisibility(View.GONE);
			}
		}
		try {
			// The gesture is read again, as Settings may have changed it while this screen was away.
			newPosition = mSharedPrefs.getInt("selectedPos", 0);
			if (mSharedPrefs.getBoolean("faceDown", false)) {
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			} else if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerListener);
			}
		} catch (Exception el) {
			
		}
		
		super.onResume();
	}

	/**
	 * Runs on an AsyncTask. onPreExecute and onPostExecute run on the main thread and
	 * doInBackground lists the folder. The new adapter is built only in onPostExecute, after
	 * list_dirs has been replaced.
	 */
	private void getListFilesForCurrent() {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				tvLoading.setVisibility(View.VISIBLE);
				tvLoading.setText("Loading data...");
				tvLoading.setTypeface(Utils.tf);
				// A null or very short path, such as "" or "/ab", falls back to the root. The
				// app-lock button is shown only when the root itself is displayed.
				if (com.example.albumwisegallary.Utils.TMP_DIRECTORY == null	|| com.example.albumwisegallary.Utils.TMP_DIRECTORY.length() < 5)
					com.example.albumwisegallary.Utils.TMP_DIRECTORY = getFilesDir()	+ "/locker1762";

				String name = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY).getName();
				if (name.equals("locker1762")) {
					applock.setVisibility(View.VISIBLE);
				} else {
					applock.setVisibility(View.GONE);
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Replaces the static list reference, so the adapter built before this load keeps
				// pointing at the old list.
				list_dirs = getDirList(com.example.albumwisegallary.Utils.TMP_DIRECTORY);
				f_list.clear();
				for (ImageModel model : list_dirs) {
					f_list.add(model);
				}
				return null;
			}

			// Makes two passes over the same listing, folders first and then files. isNewFirst
			// only reverses the order that listFiles returned; no dates are compared. The path
			// must name an existing directory.
			private ArrayList<ImageModel> getDirList(String dir_path) {
				ArrayList<ImageModel> list = new ArrayList<ImageModel>();
				ArrayList<ImageModel> listFolders = new ArrayList<ImageModel>();
				File[] files = new File(dir_path).listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						String absPath = file.getAbsolutePath();
						// The folder name is the text after the last '/'.
						String fileName = absPath.substring(
								absPath.lastIndexOf("/") + 1,
								absPath.length());
						listFolders.add(new ImageModel(absPath, false, fileName,
								false, com.example.albumwisegallary.Utils.FILE_TYPE));
					}
				}
				if (isNewFirst) {
					if (!listFolders.isEmpty())
						Collections.reverse(listFolders);
				}
				ArrayList<ImageModel> listFiles = new ArrayList<ImageModel>();
				for (File file : files) {
					if (!file.isDirectory()) {
						String absPath = file.getAbsolutePath();
						String fileName = file.getName();
						// The type is picked by substring matches anywhere in the path. For
						// example, a.png is an image with a border, b.3gp a video with a border,
						// c.txt text without a border, and d.pdf keeps the default IMAGE_TYPE
						// without a border.
						int type = com.example.albumwisegallary.Utils.IMAGE_TYPE;
						boolean needBorder = false;

						if ((absPath.contains("jpg")
								|| absPath.contains("jpeg")
								|| absPath.contains("JPG")
								|| absPath.contains("JPEG")
								|| absPath.contains("PNG")
								|| absPath.contains("png") || absPath
									.contains("gif"))) {
							type = com.example.albumwisegallary.Utils.IMAGE_TYPE;
							needBorder = true;
						} else if ((absPath.contains("mp4")
								|| absPath.contains("3gp")
								|| absPath.contains("avi")
								|| absPath.contains("wmv") || absPath
									.contains("mkv"))) {
							type = com.example.albumwisegallary.Utils.VIDEO_TYPE;
							needBorder = true;
						} else if (absPath.contains("txt")) {
							type = com.example.albumwisegallary.Utils.TEXT_TYPE;
							needBorder = false;
						}
						listFiles.add(new ImageModel(absPath, true, fileName, needBorder,type));
					}
				}
				if (isNewFirst) {
					if (!listFiles.isEmpty())
						Collections.reverse(listFiles);
				}

				// foldersFirst only decides which group comes first; the order inside each group
				// was settled above.
				if (foldersFirst) {
					list.addAll(listFolders);
					list.addAll(listFiles);
				} else {
					list.addAll(listFiles);
					list.addAll(listFolders);
				}

				return list;
			}

			// Rebuilds the adapter for the current mode and sets the click listeners again. The
			// slide-in animation plays only after descending into a folder.
			@Override
			protected void onPostExecute(Void result) {

				/*Fill the data in listview and gridView*/
				if (!isGrid) {
					LazyAdapter.layout = R.layout.raw_item_list;
					adapter = new LazyAdapter(MainActivity.this, list_dirs,false);
					lv.setVisibility(View.VISIBLE);

					lv.setAdapter(adapter);
					lv.setOnItemClickListener(MainActivity.this);
					lv.setOnItemLongClickListener(MainActivity.this);
					if (isListSelected) {
						lv.startAnimation(AnimationUtils.loadAnimation(main, R.anim.activitychange));
					}

				} else {
					LazyAdapter.layout = R.layout.raw_item_grid;
					adapter = new LazyAdapter(MainActivity.this, list_dirs,false);

					gv.setVisibility(View.VISIBLE);
					gv.setAdapter(adapter);
					gv.setOnItemClickListener(MainActivity.this);
					gv.setOnItemLongClickListener(MainActivity.this);
					if (isListSelected) {
						gv.startAnimation(AnimationUtils.loadAnimation(main, R.anim.activitychange));
					}
				}
				// Hides the status text when rows exist; otherwise it shows the add-files message.
				if (list_dirs.size() > 0) {
					tvLoading.setVisibility(View.GONE);
				} else {
					tvLoading.setVisibility(View.VISIBLE);
					tvLoading.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Colors the status bar on Lollipop and later, slides the selection header in, and hides the
	 * normal header and add button when their animation ends. A negative position enters selection
	 * mode with nothing preselected.
	 */
	private void showHeaderEditView(int position) {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
	    }
		
		
		rl_header_edit.setVisibility(View.VISIBLE);
		add.startAnimation(AnimationUtils.loadAnimation( getApplicationContext(), R.anim.btn_scaledown_and_go));
		Animation scaleAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.btn_scaledown_and_go);
		if (applock.getVisibility() ==View.VISIBLE) {
			applock.startAnimation(scaleAnim);
		}

		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.header_animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_header.setVisibility(View.GONE);
				rlAdd.setVisibility(View.GONE);
			}
		});
		rl_header.startAnimation(animation);
		rl_header_edit.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_edit_animation));
		adapter.setVisible(View.VISIBLE);
		if (position >= 0)
			adapter.setItemSelected(position);
		adapter.notifyDataSetChanged();
		selecting = true;
	}

	

	/**
	 * Reverses showHeaderEditView. selecting is cleared first and the adapter's selection dropped,
	 * so later actions see nothing selected. The edit header is hidden at the end of its
	 * animation.
	 */
	private void hideHeaderEditView() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
	    }
		
		selecting = false;
		adapter.setVisible(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		rlAdd.setVisibility(View.VISIBLE);
		add.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.btn_scaleup_and_come));
		if (applock.getVisibility() ==View.VISIBLE) {
			applock.startAnimation(AnimationUtils.loadAnimation( getApplicationContext(), R.anim.btn_scaleup_and_come));
		}
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rev_header_animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				rl_header_edit.setVisibility(View.GONE);
			}
		});
		rl_header_edit.startAnimation(animation);

		rl_header.setVisibility(View.VISIBLE);
		rl_header.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rev_header_edit_animation));
	}
	/**
	 * Inserts a folder row named IntruderSelfie at the top and notifies the adapter, so it must
	 * run on the main thread.
	 */
	public void addSelfieDir(String filePath) {
		list_dirs.add(
				0,
				new ImageModel(filePath, false, "IntruderSelfie",
						false, com.example.albumwisegallary.Utils.FILE_TYPE));
		adapter.notifyDataSetChanged();
	}

	/**
	 * The sort popup, kept in a field so checkListener can dismiss it.
	 */
	PopupWindow window;
	boolean isNewFirst, foldersFirst;

	/**
	 * The radio buttons are checked from the current flags before the listener is attached, so
	 * showing the popup does not reorder anything. The popup is 150 dp wide and shown below the
	 * sort button, shifted up by 50 dp.
	 */
	private void showPopup() {
		window = new PopupWindow(MainActivity.this);
		View v = getLayoutInflater().inflate(R.layout.sort_popup, null);
		RadioButton rbNew = (RadioButton) v.findViewById(R.id.radioNew);
		RadioButton rbOld = (RadioButton) v.findViewById(R.id.radioOld);

		RadioButton rbFolders = (RadioButton) v.findViewById(R.id.radioFolders);
		RadioButton rbFiles = (RadioButton) v.findViewById(R.id.radioFiles);

		if (isNewFirst) {
			rbNew.setChecked(true);
		} else {
			rbOld.setChecked(true);
		}
		if (foldersFirst) {
			rbFolders.setChecked(true);
		} else {
			rbFiles.setChecked(true);
		}

		RadioGroup rg = (RadioGroup) v.findViewById(R.id.radioGroup1);
		RadioGroup rgFolders = (RadioGroup) v.findViewById(R.id.radioGroup2);
		rg.setOnCheckedChangeListener(checkListener);
		rgFolders.setOnCheckedChangeListener(checkListener);

		window.setContentView(v);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		// An empty BitmapDrawable gives the popup a background, which PopupWindow needs for an
		// outside touch to dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.setWidth((int) Utils.convertDpToPixel(150, this));
		window.showAsDropDown(findViewById(R.id.rlSort), 10, -(int) Utils.convertDpToPixel(50, this));
	}

	OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {

		// Splits the shown rows into folders and files, keeping their order. Switching between new
		// and old reverses each group, while the folder/file choice only swaps which group comes
		// first. For example, [F1, F2, a, b] with Old chosen becomes [F2, F1, b, a], and choosing
		// Files then gives [b, a, F2, F1]. The choice is persisted and the popup closed.
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioNew:
				isNewFirst = true;
				break;
			case R.id.radioOld:
				isNewFirst = false;
				break;
			case R.id.radioFolders:
				foldersFirst = true;
				break;
			case R.id.radioFiles:
				foldersFirst = false;
				break;
			default:
				break;
			}
			ArrayList<ImageModel> listFolders = new ArrayList<ImageModel>();
			ArrayList<ImageModel> listFiles = new ArrayList<ImageModel>();
			for (ImageModel model : list_dirs) {
				if (model.isFile) {
					listFiles.add(model);
				} else {
					listFolders.add(model);
				}
			}
			if (checkedId == R.id.radioNew || checkedId == R.id.radioOld) {
				if (!listFolders.isEmpty())
					Collections.reverse(listFolders);
				if (!listFiles.isEmpty())
					Collections.reverse(listFiles);
			}

			list_dirs.clear();
			if (foldersFirst) {
				list_dirs.addAll(listFolders);
				list_dirs.addAll(listFiles);
			} else {
				list_dirs.addAll(listFiles);
				list_dirs.addAll(listFolders);
			}
			if (isGrid) {
				gv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			} else {
				lv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			}
			adapter.notifyDataSetChanged();
			mEdit.putBoolean("isNewFirst", isNewFirst);
			mEdit.putBoolean("foldersFirst", foldersFirst);
			mEdit.commit();
			window.dismiss();
		}
	};

	/**
	 * Restores one entry, a file or a whole folder, by moving it from TMP_DIRECTORY to the same
	 * relative place under appDirPath, with a progress dialog that cannot be cancelled.
	 */
	class RestoreSingleFileAsync extends AsyncTask<Void, String , File> {
		ProgressDialog pd;
		ImageModel model;
		int totalFilesCount;
		String fileType;

		/**
		 * Counts the entries below the model's path when the task is created, before any file is
		 * moved.
		 */
		public RestoreSingleFileAsync(ImageModel model) {
			this.model = model;
			getFilesCount(new File(model.path));
		}
		@SuppressLint("NewApi") @Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				pd = new ProgressDialog( MainActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				pd = new ProgressDialog( MainActivity.this);
			pd.setCancelable(false);
			pd.setTitle("Restoring ...");
			pd.setMessage("please do not press home button or Lock the screen.");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			super.onPreExecute();
		}

		/**
		 * Counts every entry, folders included. A folder holding a.jpg and sub/, where sub holds
		 * b.jpg, adds 3.
		 */
		private void getFilesCount(final File f) {
			 File[] files = f.listFiles();
		        if (files != null) {
		            for (int i = 0; i < files.length; i++) {
		            	totalFilesCount ++;
						final File file = files[i];
		                if (file.isDirectory()) {
		                	getFilesCount(file);
		                }
		            }
		        } 
		}

		/**
		 * A file is restored directly. A non-empty folder has its contents restored depth first
		 * and is then deleted. An empty folder is only deleted, so nothing is created at the
		 * destination. The row is removed in every case.
		 */
		@Override
		protected File doInBackground(Void... params) {
			File f = new File(model.path);
			if (!f.isDirectory()) {
				restore(f);
				removeShown(model);
			} else {
				if (f.list().length > 0) {
					restoreFilesIfExists(f);
					f.delete();
					removeShown(model);
				} else {
					f.delete();
					removeShown(model);
				}
			}
			// The restored place, for the media scan in onPostExecute.
			return new File(f.getAbsolutePath().replace(com.example.albumwisegallary.Utils.TMP_DIRECTORY, com.example.albumwisegallary.Utils.appDirPath));
		}
		/**
		 * Walks depth first and deletes each subfolder after its contents have been moved out.
		 */
		private void restoreFilesIfExists(File f) {
			for (File fl : f.listFiles()) {
				if (fl.isDirectory()) {
					restoreFilesIfExists(fl);
					fl.delete();
				} else {
					restore(fl);
				}
			}
		}

		private void restore(File fl) {
			String src = fl.getAbsolutePath();
			String extension = fl.getName().toLowerCase();
			extension = extension.substring(extension.lastIndexOf(".")+1, extension.length());
			if(extension.equals("jpg")||extension.equals("jpeg")||extension.equals("png")||extension.equals("gif")){
				fileType = "image/*";
			}else if(extension.equals("mp4")||extension.equals("3gp")||extension.equals("avi")||extension.equals("mkv")||extension.equals("wmv")){
				fileType  = "video/*";
			}else if(extension.equals("txt")){
				fileType  = "";
			}else{
				fileType  = "";
			}
			String dst = src.replace(com.example.albumwisegallary.Utils.TMP_DIRECTORY, com.example.albumwisegallary.Utils.appDirPath);
			File to = new File(dst);
			File toParent = to.getParentFile();
			if (!toParent.exists())
				toParent.mkdirs();
			
			// renameTo is the fast path on the same volume. When it fails, for example across
			// volumes, the file is copied and the source then deleted.
			if (!fl.renameTo(to)) {
				try (InputStream is = new FileInputStream(fl); OutputStream os = new FileOutputStream(to)) {
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					// available() is taken as the file length. Progress is bytes copied × 100 /
					// length, so a 4096-byte file reports 25 after the first 1024-byte chunk.
					int lenghtOfFile = is.available();

					while ((count = is.read(data)) != -1) {
						total += count;
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						os.write(data, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					if (!fl.delete()) {
						FileUtils.deleteQuietly(fl);
					}
					
					if (fileType.length() > 2) {
						Utils.scanMedia(getApplicationContext(), to, fileType);
					}
				} catch (Exception e) {
					// If the copy throws, commons-io moveFile is tried. If that also fails, a
					// toast is posted to the main thread, since this code runs on the background
					// thread.
					try {
						FileUtils.moveFile(fl, to);
						if (fileType.length() > 2) {
							Utils.scanMedia(getApplicationContext(), to, fileType);
						}
					} catch (IOException e1) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Exception,File Export failed..",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
		
		/**
		 * Progress arrives as a percentage string and is parsed back to an int for the dialog.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			pd.setProgress(Integer.parseInt(values[0]));
			super.onProgressUpdate(values);
		}

		/**
		 * Resets appDirPath to the default external folder, closes the dialog, and scans the
		 * returned destination with the last MIME type that restore chose.
		 */
		@Override
		protected void onPostExecute(File result) {
			try {
				com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"+ getResources().getString(R.string.app_name);
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();
			Utils.scanMedia(getApplicationContext(), result, fileType);
			Toast.makeText(MainActivity.this, "File restored", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		
		
	}

	/**
	 * Deletes one file or folder in the background and then shows the empty-folder message if no
	 * rows are left.
	 */
	public class deleteSingleFilesAsync extends
			AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		ImageModel model;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MainActivity.this);
			pd.setTitle("Please wait...");
			pd.setMessage("It takes a while, depending on file size");
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			super.onPreExecute();
		}

		public deleteSingleFilesAsync(ImageModel model) {
			this.model = model;
		}

		/**
		 * A folder is emptied depth first before it is deleted itself; the row is removed either
		 * way.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			File f = new File(model.path);
			if (!f.isDirectory()) {
				f.delete();
				removeShown(model);
			} else {
				deleteFilesIfExists(f);
				f.delete();
				removeShown(model);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();
			super.onPostExecute(result);
		}
	}

	/**
	 * This class is used for deleting folder and files recursively
	 * 
	 */
	class deleteFilesAsync extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pd;
		ArrayList<ImageModel> listModels;

		/**
		 * Deletes every selected model. The dialog's maximum is the model count, so three models
		 * report 1, 2 and 3.
		 */
		public deleteFilesAsync(ArrayList<ImageModel> listModels) {
			this.listModels = listModels;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MainActivity.this);
			pd.setTitle("Please wait...");
			pd.setMessage("It takes a while, depending on file size");
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			pd.setMax(listModels.size());
			super.onPreExecute();
		}

		/**
		 * Each model is deleted, removed from the shown list, and counted, whether or not the
		 * delete succeeded.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			int value = 0;
			for (ImageModel model : listModels) {
				File f = new File(model.path);
				if (!f.isDirectory()) {
					f.delete();
				} else {
					deleteFilesIfExists(f);
					f.delete();
				}
				// The model is removed from the shown list on the UI thread, which tells the adapter
				// at once.
				removeShown(model);
				value++;
				publishProgress(value);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Leaves selection mode after deleting and shows the empty-folder message when the folder
		 * has become empty.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {

			}
			
			hideHeaderEditView();
			adapter.notifyDataSetChanged();
			checkListSize();
			super.onPostExecute(result);
		}
	}

	/**
	 * This class is Used to restore files and folders recursively from hidden
	 * folder to selected folder by user
	 * 
	 * 
	 */
	@SuppressWarnings("deprecation")
	class RestoreFilesAsync extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pd;
		NumberProgressBar pb;
		long sizeInMb;
		String fileType;
		/**
		 * n is the 1-based number of the model being restored and total the model count. lastProg
		 * holds the last percentage shown, so that onProgressUpdate can drop values that do not
		 * increase.
		 */
		int n = 1, total, lastProg = -1;
		ArrayList<ImageModel> models;
		TextView tvCount;

		/**
		 * Restores every selected model to appDirPath. The dialog shows "n/total", adds a
		 * directory note for folders, and a per-file percentage bar.
		 */
		public RestoreFilesAsync(ArrayList<ImageModel> models) {
			this.models = models;
		}

		/**
		 * The dialog is shown before its custom view is set; the count starts at 1/total.
		 */
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MainActivity.this);
			View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);

			pd.show();
			pd.setContentView(v);
			pd.setCancelable(false);
			pb = (NumberProgressBar) v.findViewById(R.id.progressBar1);
			TextView tvNote = (TextView) v.findViewById(R.id.textView2);
            ((TextView) v.findViewById(R.id.tvTitle)).setText("Unhiding..");

			tvCount = (TextView) v.findViewById(R.id.tvCount);
			total = models.size();
			tvCount.setText("1" + "/" + total);

			tvCount.setTypeface(Utils.tf);
			tvNote.setTypeface(Utils.tf);
			tvNote.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.textslidedown));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			for (ImageModel model : models) {
				final File f = new File(model.path);
				// n changes on each pass, so its value is copied into a final local for the posted
				// runnable.
				final int shown = n;
				runOnUiThread(new Runnable() {
					public void run() {
						if (!f.isDirectory())
							tvCount.setText(shown + "" + "/" + total);
						else
							tvCount.setText(shown + "" + "/" + total+ "\n(directory)");
					}
				});

				if (!f.isDirectory()) {
					restore(f);
					removeShown(model);
				} else {
					// Non-empty folders are restored depth first and then deleted; an empty folder
					// is only deleted.
					if (f.list().length > 0) {
						restoreFilesIfExists(f);
						f.delete();
						removeShown(model);
					} else {
						f.delete();
						removeShown(model);
					}
				}
				// Resets the bar to 0 before the next model, so each entry's percentage starts
				// from zero.
				lastProg = -1;
				publishProgress(0);

				n++;
			}
			return null;
		}

		/**
		 * Same extension mapping and path replacement as the single-file restore, but progress is
		 * sent as an int. After a copy the source is deleted, and image or video files are
		 * media-scanned.
		 */
		private void restore(File fl) {
			String src = fl.getAbsolutePath();
			String extension = fl.getName().toLowerCase();
			extension = extension.substring(extension.lastIndexOf(".")+1, extension.length());
			if(extension.equals("jpg")||extension.equals("jpeg")||extension.equals("png")||extension.equals("gif")){
				fileType = "image/*";
			}else if(extension.equals("mp4")||extension.equals("3gp")||extension.equals("avi")||extension.equals("mkv")||extension.equals("wmv")){
				fileType  = "video/*";
			}else if(extension.equals("txt")){
				fileType  = "";
			}else{
				fileType  = "";
			}
			String dst = src.replace(com.example.albumwisegallary.Utils.TMP_DIRECTORY, com.example.albumwisegallary.Utils.appDirPath);
			File to = new File(dst);
			if (!to.getParentFile().exists())
				to.getParentFile().mkdirs();

			if (!fl.renameTo(to)) {
				try (InputStream is = new FileInputStream(fl); OutputStream os = new FileOutputStream(to)) {
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					int lenghtOfFile = is.available();

					while ((count = is.read(data)) != -1) {
						total += count;
						publishProgress((int) ((total * 100) / lenghtOfFile));
						os.write(data, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					if (!fl.delete()) {
						FileUtils.deleteQuietly(fl);
					}
					
					if (fileType.length() > 2) {
						Utils.scanMedia(getApplicationContext(), to, fileType);
					}
				} catch (Exception e) {
					try {
						FileUtils.moveFile(fl, to);
						if (fileType.length() > 2) {
							Utils.scanMedia(getApplicationContext(), to, fileType);
						}
					} catch (IOException e1) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Exception,File Export Failed..",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}

		}
		
		/**
		 * Shows only values above lastProg. For example, with lastProg at -1, 0 is shown, 25 is
		 * shown, and a repeated 25 is ignored. The bar therefore never moves backward within one
		 * file.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			int curProg = values[0];
			if (curProg - lastProg > 0) {
				pb.setProgress(values[0]);
				lastProg = curProg;
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Resets appDirPath, refreshes the list, then calls onBackPressed. While selecting is
		 * still true that call only leaves selection mode; otherwise it climbs one folder.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				com.example.albumwisegallary.Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"+ getResources().getString(R.string.app_name);
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			checkListSize();
			onBackPressed();
			Toast.makeText(MainActivity.this, "Files are restored",
					Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}

		/**
		 * Resets the bar before each file inside a folder, so every file's copy progress starts
		 * from zero.
		 */
		private void restoreFilesIfExists(File f) {
			for (File fl : f.listFiles()) {
				if (fl.isDirectory()) {
					restoreFilesIfExists(fl);
					fl.delete();
				} else {
					lastProg = -1;
					publishProgress(0);
					restore(fl);
				}
			}
		}

	}
}
