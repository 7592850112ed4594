package com.calculator.Cadenas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import calculator.applock.DBHelper;
import calculator.applock.MyAppLockService;
import calculator.applock.Utils;

/**
 * Keeps the app lock running:
 * - the unfreeze alarm set by ApplockSettingActivity (no action) ends the freeze;
 * - "sure.unstoppable.service", sent when MyAppLockService is destroyed without stopping itself,
 *   starts it again;
 * - a newly installed package is locked when "lock new apps" (instaLock) is on.
 * The service is started only while the lock is wanted (startApplock), not frozen, and not done by
 * the accessibility service (isAccess).
 */
public class AlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		String action = intent.getAction();

		// A package update (EXTRA_REPLACING) or instaLock being off leaves the lock table and the
		// prefs unchanged; only a fresh install of a new package is locked here.
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (!prefs.getBoolean("instaLock", false)
					|| intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
				return;
			String packName = intent.getData().getSchemeSpecificPart();
			new DBHelper(context).updateApp(packName, 1);
			// Set before startLockService, which reads "startApplock" back from prefs. Without it,
			// locking a new app would not start the service.
			edit.putBoolean("startApplock", true);
			edit.commit();
			startLockService(context, prefs);
			// Sent only after the database row is written.
			context.sendBroadcast(new Intent(Utils.ACTION_UPDATE));
		} else if ("sure.unstoppable.service".equals(action)) {
			startLockService(context, prefs);
		} else {
			// Any other action ends up here, including the unfreeze alarm, which carries no
			// action.
			edit.putBoolean("isFrozen", false);
			edit.putBoolean("startApplock", true);
			edit.commit();
			startLockService(context, prefs);
		}
	}

	private void startLockService(Context context, SharedPreferences prefs) {
		// All three flags must agree. A frozen lock, or one handled by the accessibility service,
		// never starts MyAppLockService from here.
		if (prefs.getBoolean("startApplock", false) && !prefs.getBoolean("isFrozen", false)
				&& !prefs.getBoolean("isAccess", false)) {
			context.startService(new Intent(context, MyAppLockService.class));
		}
	}
}
