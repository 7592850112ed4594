package calculator.applock;

import android.accessibilityservice.AccessibilityService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.calculator.Cadenas.ResetActivity;

import java.util.ArrayList;

import secret.applock.lockpattern.LockPatternActivity;

/**
 * The app lock through the accessibility service (used instead of MyAppLockService while
 * "isAccess" is set): when a locked package brings a window to the front, the pattern or the
 * passcode lock is shown over it. An unlocked package leaves locked_list; the list is read again
 * from the database on ACTION_UPDATE / ACTION_STOP_SELF, on screen off, and on reaching the home
 * screen when "immediately" is set.
 */
public class WindowChangeDetectingService extends AccessibilityService {

    /**
     * Static so AppLockActivity can remove an unlocked package. refreshList replaces the whole
     * list, and it is null until the service connects.
     */
    public static ArrayList<String> locked_list;
    SharedPreferences prefs;
    String currentHomePackage;
    String lastLocked;
    BroadcastReceiver mReciever;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        refreshList();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null)
            currentHomePackage = resolveInfo.activityInfo.packageName;

        mReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };
        // ACTION_STOP_SELF is what the app list and the settings send when the locking is left to
        // this service (isAccess): the list may have changed, so it is read again too.
        IntentFilter filter = new IntentFilter(Utils.ACTION_UPDATE);
        filter.addAction(Utils.ACTION_STOP_SELF);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReciever, filter);
    }

    void refreshList() {
        // The database is read on the calling thread, which is the main thread both here and in
        // the receiver.
        locked_list = new DBHelper(getApplicationContext()).getApsHasStateTrue();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null || event.getClassName() == null)
            return;
        String pack = event.getPackageName().toString();
        if (pack.equals(getPackageName())) {
            // This app's own windows, the lock among them, reset lastLocked. A still-locked
            // package is then asked for again when it comes back.
            lastLocked = null;
            return;
        }
        // Only whole screens count, not toasts, dialogs or the status bar.
        try {
            getPackageManager().getActivityInfo(new ComponentName(pack, event.getClassName().toString()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (pack.equals(currentHomePackage)) {
            // By default, reaching home reloads the list, so apps unlocked earlier are locked
            // again.
            if (prefs.getBoolean("immediately", true))
                refreshList();
            lastLocked = null;
            return;
        }
        // "isFrozen" suspends all locking.
        if (prefs.getBoolean("isFrozen", false) || !locked_list.contains(pack) || pack.equals(lastLocked))
            return;
        // A package may bring several windows up before the lock appears; it is locked once.
        lastLocked = pack;
        // The passcode lock is the default; the pattern lock is used only when "isPattern" is set.
        if (!prefs.getBoolean("isPattern", false)) {
            Intent dialogIntent = new Intent(getApplicationContext(), AppLockActivity.class);
            dialogIntent.putExtra("packName", pack);
            dialogIntent.putExtra("fromAccess", true);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        } else {
            confirmPattern(pack);
        }
    }

    private void confirmPattern(String packName) {
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                getApplicationContext(), LockPatternActivity.class);
        intent.putExtra("packName", packName);
        intent.putExtra("fromAccess", true);
        intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent pIntent = new Intent(getApplicationContext(), ResetActivity.class);
        pIntent.putExtra("isFromReset", true);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                12345, pIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        intent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);

        startActivity(intent);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed before onServiceConnected, no receiver was registered.
        if (mReciever != null)
            unregisterReceiver(mReciever);
        super.onDestroy();
    }
}
