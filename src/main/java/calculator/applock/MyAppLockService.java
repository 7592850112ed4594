/*
 * Runs as a foreground service that polls every 500 ms for the app in front and opens a lock
 * screen when that app's package is in the locked list. The list is loaded from DBHelper into the
 * static locked_list and reloaded on an update broadcast, once per screen-off period, and on
 * returning to the home app after a lock. A receiver registered in onCreate handles the update,
 * stop and remove-app actions. doStopSelf marks the stop as intended, so onDestroy sends its
 * restart broadcast only when something else ends the service.
 */
package calculator.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.R;
import com.calculator.Cadenas.ResetActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class MyAppLockService extends Service {
    public boolean run = true;
    BroadcastReceiver mReciever;
    private boolean mShowNotification;
    public static final int NOTIFICATION_ID = 11259186;
    /**
     * Packages whose stored state is true; refreshList and the home-screen check replace the whole
     * list.
     */
    public static ArrayList<String> locked_list;

    /**
     * Set only by doStopSelf; onDestroy reads it to tell an intended stop from any other.
     */
    boolean mAllowDestroy;

    /**
     * Package whose lock screen was launched most recently.
     */
    public static String pack = null;
    TimerTask tt;
    Timer t;
    /**
     * Set after a lock screen is launched and cleared once the home app is seen in front.
     */
    private static boolean lockShown = false;
    public static boolean isRunning = false;
    public static Thread th;
    public static boolean isLauncher;
    @SuppressLint("NewApi")
    ActivityManager manager;
    /**
     * Resolved once in onCreate, so a change of default launcher is seen only after the service is
     * recreated.
     */
    String currentHomePackage;
    public static int BuildV = Build.VERSION.SDK_INT;
    UsageStatsManager mUsageStatsManager;
    /**
     * Cleared on every screen-on tick, so the screen-off branch reloads the list once per
     * screen-off period rather than every 500 ms.
     */
    private boolean isRefreshedList;
    PowerManager pmanager;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        manager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        pmanager = ((PowerManager) this.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE));
        // Before Lollipop this stays null and is still passed to Utils.getProcess.
        if (BuildV >= Build.VERSION_CODES.LOLLIPOP)
			mUsageStatsManager = (UsageStatsManager) getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);

        startNotification();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// The default home activity's package is excluded from locking and marks the return to
		// home.
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		currentHomePackage = resolveInfo.activityInfo.packageName;
        mReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Utils.ACTION_UPDATE)) {
                    refreshList();

                } else if (intent.getAction().equals(Utils.ACTION_STOP_SELF)) {
                    doStopSelf();

                } else if (intent.getAction().equals(Utils.ACTION_REMOVE_APP)) {

                    String packName = intent.getStringExtra("packName");
                    removeAppFromLockedList(packName);

                }
            }
        };

        IntentFilter filter = new IntentFilter(Utils.ACTION_UPDATE);
        filter.addAction(Utils.ACTION_STOP_SELF);
        filter.addAction(Utils.ACTION_REMOVE_APP);
        registerReceiver(mReciever, filter);
        // Loads the list before the timer is scheduled; an empty list stops the service at once.
        refreshList();
        tt = new TimerTask() {
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
            public void run() {
                if (Utils.isScreenOn(pmanager)) {
                    isRefreshedList=false;
                    String top = "";
                    try {
                        // An exception is ignored and top keeps its initial value for this tick.
                        top = Utils.getProcess(mUsageStatsManager,getApplicationContext());
                    } catch (Exception e) {

                    }
                    if (top != null) {
                        // After a lock, reaching home reloads the list from the database when
                        // "immediately" is on (default true), so packages dropped by
                        // ACTION_REMOVE_APP are locked again.
                        if (lockShown&&top.equals(currentHomePackage)) {
                            if (prefs.getBoolean("immediately", true)) {
                                DBHelper db = new DBHelper(getApplicationContext());
                                locked_list = db.getApsHasStateTrue();
                            }
                            lockShown = false;
                        }



						// The home app is never locked, even if it is in the list.
						if (!top.equals(currentHomePackage)&&locked_list.contains(top)) {
							// On Marshmallow and later, the lock opens only if the newest usage
							// event of the last 10 s is a MOVE_TO_FOREGROUND of this same package.
							// Example: the app came forward 3 s ago with no later event, so it
							// locks; if that event is 12 s old, nothing happens.
							if (BuildV >= Build.VERSION_CODES.M) {

                                long endTime = System.currentTimeMillis();
                                // A window of 10,000 ms ending now.
                                long beginTime = endTime - 10000;

                                UsageEvents.Event event = new UsageEvents.Event();
                                UsageEvents usageEvents = mUsageStatsManager.queryEvents(beginTime, endTime);



                                // keep only the most recent usage event of the last 10 seconds
                                while (usageEvents.hasNextEvent()) {
                                    // One Event object is reused, so after the loop it holds the
                                    // newest event, or stays empty when there was none.
                                    usageEvents.getNextEvent(event);

                                }

                                if (top.equals(event.getPackageName())) {
                                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                        pack = top;
                                        // "isPattern" false (the default) opens AppLockActivity;
                                        // true opens the pattern comparison.
                                        if (!prefs.getBoolean("isPattern", false)) {
                                            Intent dialogIntent = new Intent(getApplicationContext(), AppLockActivity.class);
                                            // FLAG_ACTIVITY_NEW_TASK is needed to start an
                                            // activity from a service context.
                                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(dialogIntent);
                                        } else {
                                            confirmPattern(top);
                                        }
                                        lockShown = true;
                                    }
                                }

							} else {
                                // Below Marshmallow there is no event check, so the lock screen is
                                // launched on each tick while a locked app is on top.
                                pack = top;
                                if (!prefs.getBoolean("isPattern", false)) {
                                    Intent dialogIntent = new Intent(getApplicationContext(), AppLockActivity.class);
                                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(dialogIntent);
                                } else {
                                    confirmPattern(top);
                                }
                                lockShown = true;
							}


                        }
                    }


                } else {
                    // Screen off: reload the list, at most once until the screen is on again.
                    if (!isRefreshedList)
                        refreshList();

                }
            }

        };

        t = new Timer();
        // First run after 500 ms, then every 500 ms on the Timer's own thread.
        t.schedule(tt, 500, 500);
        super.onCreate();
    }



    SharedPreferences prefs;

    @Override
    public void onDestroy() {
        try {
            // The timer is stopped first so no tick runs after teardown.
            t.cancel();
            tt.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!mAllowDestroy) {
            // doStopSelf unregisters the receiver itself; a stop by the system does not call it
            unregisterReceiver(mReciever);
            // Reached when the stop did not come from doStopSelf, for example when the system ends
            // the service.
            Intent intent = new Intent("sure.unstoppable.service");
            sendBroadcast(intent);
        }

    }


    public void refreshList() {

        DBHelper db = new DBHelper(getApplicationContext());
        locked_list = db.getApsHasStateTrue();
        // An empty list means nothing to guard, so the service stops itself.
        if (locked_list.size() == 0) {
            doStopSelf();
        }
        isRefreshedList = true;

    }

    @SuppressLint("InlinedApi")
    private void startForegroundWithNotification() {
        Intent gintent = new Intent(this, CalculatorActivity.class);
        // Tapping the ongoing notification opens CalculatorActivity.
        PendingIntent pending = PendingIntent.getActivity(this, 0, gintent, 0);
        String title = getString(R.string.app_name);
        String content = getString(R.string.app_name);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.drawable.ic_transparent);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(pending);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        Notification n = mBuilder.build();

        // The fixed NOTIFICATION_ID ties this notification to the foreground state.
        startForeground(NOTIFICATION_ID, n);


    }

    private void startNotification() {
        startForegroundWithNotification();

        // When mShowNotification is false, HelperService.removeNotification is called right after
        // the service goes foreground.
        if (!mShowNotification) {
            HelperService.removeNotification(this);
        }
    }

    private void doStopSelf() {
        // Set before stopSelf so that onDestroy neither unregisters the receiver a second time nor
        // sends the restart broadcast.
        mAllowDestroy = true;
        unregisterReceiver(mReciever);
        stopForeground(true);
        stopSelf();
    }

    private void confirmPattern(String packName) {
        // Asks LockPatternActivity to compare the entered pattern for packName, in stealth mode if
        // "stealthMode" is set.
        Intent intent = new Intent(
                LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                getApplicationContext(), LockPatternActivity.class);
        intent.putExtra("packName", packName);
        intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        final Intent pIntent = new Intent(getApplicationContext(), ResetActivity.class);
        pIntent.putExtra("isFromReset", true);
        pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The forgot-pattern action opens ResetActivity with isFromReset; request code 12345 keeps
        // this PendingIntent apart from the notification's, which uses 0.
        final PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                12345, pIntent, 0);

        intent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);

        startActivity(intent);

    }
    private void removeAppFromLockedList(String packName) {
        // Changes only the in-memory list; the database entry remains, so the next refreshList
        // adds the package back.
        locked_list.remove(packName);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }
}
