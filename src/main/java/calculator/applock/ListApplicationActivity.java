/*
 * Shows the list of installed apps the app lock can guard and lets the user toggle each entry's
 * lock state, which is stored through DBHelper and, for rows 1 and 2, also in shared preferences.
 * onCreate wires the adapter, starts pattern creation on first run, writes a default lock
 * background, and can register an accelerometer listener that runs a chosen action when the phone
 * is turned face down. onPause checks the database for any locked app and then starts the lock
 * service or broadcasts a stop. onStop schedules a one-second check that closes this screen, and
 * MainActivity.main, once the app leaves the foreground, a call rings or the screen is off.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.newapplist.AppAdapter;
import calculator.newapplist.AppListElement;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.DialogUtils;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class ListApplicationActivity extends Activity implements AdapterView.OnItemClickListener, AppAdapter.OnEventListener {
    /**
     * Request code passed by startSettingIntent when it opens the usage access settings screen.
     */
    public static final int REQ_SETTINGS = 111;
    /**
     * Request code that onActivityResult matches to recognise the result of pattern creation.
     */
    private final int REQ_CREATEPWD = 1231;
    /**
     * Set to this in onCreate, so it holds the most recently created instance; onPause and the
     * onStop timer use it as the Context.
     */
    public static ListApplicationActivity act;
    /**
     * Set by startSettingIntent so the delayed onStop check does not finish this screen while the
     * user is in settings; onStart clears it when the activity is visible again.
     */
    private boolean stayOpenForSetting;
    private AdView mAdView;
    /**
     * Set by the first back press and cleared by a handler 2000 ms later; only a second press
     * inside that window exits.
     */
    boolean doubleBackToExitPressedOnce;
    TelephonyManager tmanager;
    SharedPreferences prefs;
    DBHelper db;
    PowerManager manager;
    SharedPreferences.Editor edit;
    /**
     * Static and replaced on every onCreate; this activity listens to it for load completion.
     */
    public static AppAdapter mAdapter;
    /**
     * True while a pattern is being created for the first time; cleared when onActivityResult gets
     * RESULT_OK.
     */
    boolean isFirst;
    TextView tvLoading;
    /**
     * Face-down action read from the "selectedPos" preference: 0 opens the home screen, 1 launches
     * the stored package, 2 opens the stored URL.
     */
    public int newPosition;
    SensorManager sensorManager;
    Sensor accelerometerSensor;
    /**
     * Latch so a face-down pose fires its action once; it is reset only when the device is seen
     * face up again.
     */
    boolean isOpened;
    String URLInput;


    @Override
    public void onStart() {
        super.onStart();
        stayOpenForSetting = false;
        EasyTracker.getInstance(this).activityStart(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

        // Stops sensor updates while the activity is not visible; onResume registers the listener
        // again.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        } catch (Exception e) {
        }
        if (tmanager != null) {
            // One-shot timer; the task cancels its own Timer first, so the timer's thread ends
            // after this single run.
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    try {
                        // After one second, a ringing phone or this package missing from the
                        // reported process list closes both screens, unless the user went to
                        // settings through startSettingIntent.
                        if ((Utils.isRinging(tmanager) || !Utils.getInActivityProcess(act).contains(getPackageName())) && !stayOpenForSetting) {
                            if (MainActivity.main != null) {
                                MainActivity.main.finish();
                                MainActivity.main = null;
                            }
                            finish();
                        }
                        // Separately, when the screen is off, CalculatorActivity is started before
                        // both screens are finished.
                        if (!Utils.isScreenOn(manager)) {
                            startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                            if (MainActivity.main != null) {
                                MainActivity.main.finish();
                                MainActivity.main = null;
                            }
                            finish();
                        }
                    } catch (Exception e) {
                    }

                }
            };
            timer.schedule(tt, 1000);
        }
    }

    @Override
    protected void onPause() {
        // hasData is true only when the database reports at least one app whose state is true.
        boolean hasData = false;
        if (db != null && db.getApsHasStateTrue().size() > 0) {
            hasData = true;
        }
        if (mAdView != null)
            mAdView.pause();
        // While "isFrozen" is set, the service state and the "startApplock" flag are left as they
        // are.
        if (!prefs.getBoolean("isFrozen", false))
            if (hasData) {
                edit.putBoolean("startApplock", true);
                edit.commit();
                // With "isAccess" false the service is started and told to refresh; otherwise it
                // is told to stop itself even though apps are locked.
                if (!prefs.getBoolean("isAccess", false)) {
                    startService(new Intent(act, MyAppLockService.class));

                    sendBroadcast(new Intent(Utils.ACTION_UPDATE));
                } else {
                    sendBroadcast(new Intent(Utils.ACTION_STOP_SELF));
                }
            } else {
                edit.putBoolean("startApplock", false);
                edit.commit();
                sendBroadcast(new Intent(Utils.ACTION_STOP_SELF));
            }

        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this list is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_applist);
        act = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // "hideAd" defaults to true, so ads load only when the preference is explicitly false, and
        // the ad container is shown only after an ad has loaded.
        if (!prefs.getBoolean("hideAd", true)) {
            mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }

        Utils.setViewNightMode(findViewById(R.id.viewNightMode));

        findViewById(R.id.all_ll).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

        // Shared typeface kept in Utils and applied to the title and loading labels below.
        Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");
        tvLoading = (TextView) findViewById(R.id.textView2);


        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        edit = prefs.edit();

        ((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
        ((TextView) findViewById(R.id.textView2)).setTypeface(Utils.tf);

        ListView mListView = (ListView) findViewById(R.id.listView1);


        //create adapter with a listener to see in this activity if the data is modified
        mAdapter = new AppAdapter(this);
        mAdapter.setOnEventListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        db = new DBHelper(this);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The default wallpaper is decoded at the display's pixel size and saved only when no lock
        // background file exists yet.
        String bgpath = getFilesDir() + "/lock_bg.jpg";
        File file = new File(bgpath);
        if (!file.exists()) {
            saveBg(this, Utils.decodeSampledBitmapFromAsset(this, "bg/wallpaper1.jpg", outMetrics.widthPixels, outMetrics.heightPixels));
        }
        // On API levels above KITKAT_WATCH without usage access, a dialog asking for it is shown
        // one second later, and only if some activity can handle the usage access settings intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (!DialogUtils.hasApplockPermission(act)) {
                new Handler().postDelayed(new Runnable() {


                    @Override
                    public void run() {
                        if (isIntentAvailable(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
                            DialogUtils.showApplockPermissionDialog(act);
                        }
                    }
                }, 1000);

            }
        }


        // "passSet" defaults to true, so the first launch forces pattern creation; a successful
        // result sets it to false so later launches skip this.
        if (prefs.getBoolean("passSet", true)) {
            isFirst = true;
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
            startActivityForResult(intent, REQ_CREATEPWD);
        }

        // Hint and back controls are shown only when MainActivity.main is non-null; otherwise both
        // are hidden.
        if (MainActivity.main != null) {
            findViewById(R.id.rlHint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        adb = new AlertDialog.Builder(ListApplicationActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    else
                        adb = new AlertDialog.Builder(ListApplicationActivity.this);
                    adb.setTitle("Hint (Shortcut)");
                    adb.setIcon(R.drawable.icon_hint);
                    adb.setMessage(ListApplicationActivity.this.getResources().getString(R.string.hint_applock));

                    adb.setNeutralButton("Ok Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
                    AlertDialog dialog = adb.create();
                    dialog.show();
                }
            });
            findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            findViewById(R.id.rlHint).setVisibility(View.GONE);
            findViewById(R.id.rlBack).setVisibility(View.GONE);
        }

        findViewById(R.id.rlSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If starting the settings screen throws, it is retried with
                // FLAG_ACTIVITY_NEW_TASK.
                try {
                    startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
                } catch (Exception e) {
                    Intent it = new Intent(getApplicationContext(), ApplockSettingActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
            }
        });


        // Registers the accelerometer listener only when the "faceDown" option is on, using the
        // first accelerometer the sensor list reports; any failure is ignored and leaves the
        // feature off.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                newPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ee) {
        }
        // Adds the package installer row with state 0, the value onItemClick writes for unlocked;
        // its package name depends on whether the API level is at least M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            db.insertApp("com.google.android.packageinstaller", 0);
        } else {
            db.insertApp("com.android.packageinstaller", 0);
        }
    }

    /**
     * The second branch catches every non-OK result of the pattern request,
     * such as a cancel. The app lock then has no pattern, so the activity closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result also records that the lock uses a pattern.
        if (resultCode == RESULT_OK && requestCode == REQ_CREATEPWD) {
            edit.putBoolean("passSet", false);
            edit.putBoolean("isPattern", true);
            edit.commit();
            isFirst = false;
        } else if (requestCode == REQ_CREATEPWD && resultCode != RESULT_OK) {
            Toast.makeText(this, "Must Create a pattern for your app lock", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Starts the lock service and confirms to the user with a short toast.
     */
    public void startAppLockService() {
        startService(new Intent(getApplicationContext(), MyAppLockService.class));
        Toast.makeText(act, "Applications now Secured", Toast.LENGTH_SHORT).show();
    }

    public void stopApplockService() {
        stopService(new Intent(getApplicationContext(), MyAppLockService.class));
    }

    @Override
    public void onBackPressed() {
        // Double-press-to-exit applies only when MainActivity.main is null; otherwise a single
        // press goes back.
        if (MainActivity.main == null) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppListElement item = (AppListElement) mAdapter.getItem(position);
        // Rows that are not apps ignore clicks; for app rows the lock state is flipped in memory
        // and the icon is updated at once.
        if (item.isApp()) {
            //toggle the state
            item.locked = !item.locked;
            //lock/locked the icon based on the state
            ((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
            // Rows 1 and 2 also mirror their state into the "wifiLock" and "btLock" preferences.
            if (position == 1 || position == 2) {
                switch (position) {
                    case 1:
                        edit.putBoolean("wifiLock", item.locked);
                        break;
                    case 2:
                        edit.putBoolean("btLock", item.locked);
                        break;
                }
                edit.commit();
            }
            // Persists the new state as 1 for locked and 0 for unlocked, which onPause's check for
            // apps with a true state reads.
            db.updateApp(item.packageName, !item.locked ? 0 : 1);

        }
    }

    @Override
    public void onLoadComplete() {
        // Called by the adapter when its list has loaded, hiding the loading label.
        tvLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDirtyStateChanged(boolean dirty) {
    }

    /**
     * Writes the bitmap on a background thread as a quality-100 JPEG to the same files-directory
     * path onCreate checks; an IOException is only printed.
     */
    void saveBg(final Context context, final Bitmap bmp) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String bgpath = getFilesDir() + "/lock_bg.jpg";
                    File file = new File(bgpath);
                    FileOutputStream out = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startSettingIntent() {
        // Marks the settings visit before leaving, so the onStop timer's foreground check does not
        // close this screen.
        stayOpenForSetting = true;
        Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(usageAccessIntent, REQ_SETTINGS);
    }
    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY; onCreate uses
     * it before offering the usage access dialog.
     */
    public boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    @Override
    protected void onResume() {
        // Resume the AdView.

        if (mAdView != null)
            mAdView.resume();
        // Preferences are fetched again if missing, since the sensor listener reads them.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // Registers the listener again after onStop removed it; sensorManager is non-null only
            // when onCreate enabled the face-down option.
            if (sensorManager != null)
                sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    private SensorEventListener accelerometerListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // The z axis reads about +9.8 face up and about -9.8 face down under gravity; for
                // example z = -9.7 with isOpened false fires the action and sets isOpened, and
                // nothing fires again until a reading between 9 and 10 clears it.
                float z_value = event.values[2];
                if ((z_value > 9) && (z_value < 10)) {
                    //faceUp
                    isOpened = false;
                } else if ((z_value > -10) && (z_value < -9) && !isOpened) {
                    //faceDown

                    isOpened = true;
                    if (newPosition == 1) {
                        // Launches the package stored under "Package_Name"; any exception from a
                        // missing value is swallowed by the catch below.
                        String packageName = prefs.getString("Package_Name", null);
                        Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (newPosition == 2) {
                        URLInput = prefs.getString("URL_Name", null);
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput));
                        startActivity(openUrlIntent);
                    }

                    if (newPosition == 0) {
                        // Home intent with FLAG_ACTIVITY_NEW_TASK sends the user to the launcher.
                        Intent it_Home = new Intent(Intent.ACTION_MAIN);
                        it_Home.addCategory(Intent.CATEGORY_HOME);
                        it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it_Home);
                    }
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
