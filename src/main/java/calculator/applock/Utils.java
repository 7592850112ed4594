package calculator.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.calculator.Cadenas.CalculatorActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.ViewImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared state and helpers of the app lock and the vault screens.
 */
public class Utils {

    public static Typeface tf;
    public static int w, h;
    public static boolean isNightMode;

    /** Broadcast to MyAppLockService: reload the locked list from the database. */
    public static final String ACTION_UPDATE = "com.calculator.Cadenas.update";
    /** Broadcast to MyAppLockService: stop itself. */
    public static final String ACTION_STOP_SELF = "com.calculator.Cadenas.stopself";
    /** Broadcast to MyAppLockService: an app was unlocked (extra packName); LockPatternActivity sends getPackageName() + ".removeapp". */
    public static final String ACTION_REMOVE_APP = "com.calculator.Cadenas.removeapp";

    public static void setViewNightMode(View v) {
        // Call getStaticNightMode first; this only reads the cached static flag.
        v.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
    }

    public static boolean getStaticNightMode(Context context) {
        // This also refreshes the static field that setViewNightMode reads.
        isNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
        return isNightMode;
    }

    public static void launchApp(Context context, PackageManager pm, String packageName) {
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package has no launcher activity or is not installed;
        // then nothing starts.
        if (intent != null) {
            // Needed because the context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isRinging(TelephonyManager tmanager) {
        return tmanager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Name of the process that is in the foreground, or "" when none of the visible processes is.
     * While one of this app's screens is in front this is the app's package.
     */
    public static String getInActivityProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The first foreground process in the system's order wins.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(PowerManager manager) {
        // isInteractive exists from API 20; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            return manager.isInteractive();
        return manager.isScreenOn();
    }

    /**
     * Package most recently brought to the front: the last move-to-foreground usage event of the
     * last minute (API 21+), or the top task's package on older versions. Null when nothing came
     * to the front in that minute.
     */
    @SuppressWarnings("deprecation")
    public static String getProcess(UsageStatsManager mUsageStatsManager, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long endTime = System.currentTimeMillis();
            // Only the last minute is searched. An app that came to the front earlier and is still
            // there gives null.
            UsageEvents events = mUsageStatsManager.queryEvents(endTime - 60000, endTime);
            UsageEvents.Event event = new UsageEvents.Event();
            String top = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Events come in time order, so the last move to the foreground overwrites any
                // earlier one.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    top = event.getPackageName();
            }
            return top;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(1).get(0).topActivity.getPackageName();
    }

    /** True when WindowChangeDetectingService is switched on in the accessibility settings. */
    public static boolean isAccessibilitySettingsOn(Context context) {
        ComponentName service = new ComponentName(context, WindowChangeDetectingService.class);
        int enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a ':'-separated list of flattened component names. Comparing unflattened
        // ComponentNames matches both the full and the ".Class" short form.
        if (enabled != 1 || services == null)
            return false;
        for (String s : services.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(s)))
                return true;
        }
        return false;
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 48 dp at densityDpi 480 gives 48 × 3 = 144 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /** Tells the media store about the file at its path (added, changed or gone). */
    public static void scanMedia(Context context, File file, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
    }

    public static Bitmap decodeSampledBitmapFromAsset(Context context, String assetPath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so the sample size can be chosen before the full
            // decode.
            options.inJustDecodeBounds = true;
            InputStream is = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            options.inSampleSize = ViewImageActivity.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            is = context.getAssets().open(assetPath);
            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return bmp;
        } catch (IOException e) {
            e.printStackTrace();
            // Null on an I/O failure. An undecodable asset also gives null from decodeStream.
            return null;
        }
    }

    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ViewImageActivity.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * For a vault screen that stops, as on the other vault screens: one second later a ringing
     * phone or another app in front closes it and the vault, and a screen that went off also
     * brings up the calculator.
     */
    public static void closeVaultOnLeave(final Activity act) {
        final TelephonyManager tmanager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        final PowerManager manager = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        final Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // One-shot timer: cancelling it inside the task ends its thread after this run.
                timer.cancel();
                try {
                    if (isRinging(tmanager)
                            || !getInActivityProcess(act.getApplicationContext()).equals(act.getPackageName())) {
                        act.finish();
                        MainActivity.main.finish();
                    }
                    // This check is independent of the first one, so a screen that is off brings
                    // up the calculator even if the vault was already closed above.
                    if (!isScreenOn(manager)) {
                        act.startActivity(new Intent(act.getApplicationContext(), CalculatorActivity.class));
                        act.finish();
                        MainActivity.main.finish();
                    }
                } catch (Exception e) {
                }
            }
        };
        timer.schedule(tt, 1000);
    }
}
