/*
 * Puts Wi-Fi and Bluetooth behind the app's lock. When the matching lock preference is on and the
 * radio comes on, it is switched off and, one second later, the unlock screen is shown. That
 * screen is AppLockActivity, or LockPatternActivity in compare mode when "isPattern" is set,
 * started by confirmPattern with a wifiLock or btLock extra. The "wifiDisabled" and "btDisabled"
 * flags default to true and decide whether a radio that comes on is switched off. They are set
 * true again when Wi-Fi goes off or Bluetooth reaches the on state.
 */
package com.calculator.Cadenas;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import calculator.applock.AppLockActivity;

import secret.applock.lockpattern.LockPatternActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
	/**
	 * Saved from onReceive so the delayed runnables and confirmPattern can start activities after
	 * onReceive has returned.
	 */
	private Context mContext;

	String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		final SharedPreferences.Editor edit=prefs.edit();
		boolean wifiLock=prefs.getBoolean("wifiLock",false);
		boolean btLock=prefs.getBoolean("btLock",false);

		if (intent.getAction()
				.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			if(wifiLock) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifiState) {
					case WifiManager.WIFI_STATE_DISABLED:
						edit.putBoolean("wifiDisabled",true);
						edit.commit();
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						final WifiManager wifiManager = (WifiManager) mContext
								.getSystemService(Context.WIFI_SERVICE);
						// Wi-Fi is forced off only while "wifiDisabled" is true. The lock screen
						// then appears only if Wi-Fi is still off after the one-second delay.
						if(prefs.getBoolean("wifiDisabled",true)) {
							wifiManager.setWifiEnabled(false);

							// new Handler() binds to the looper of the thread running onReceive.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!wifiManager.isWifiEnabled()) {
										if (!prefs.getBoolean("isPattern", false)) {
											Intent it = new Intent(mContext, AppLockActivity.class);
											it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											it.putExtra("wifiLock", true);
											mContext.startActivity(it);
										} else {
											confirmPattern(prefs, "com.wifi");
										}
									}
								}

							}, 1000);
						}

						break;

				}
			}
		}
		else
		if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
			if(btLock){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch(state){
					case BluetoothAdapter.STATE_TURNING_ON:
						final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						// Unlike the Wi-Fi branch, the delayed check below is posted even when
						// "btDisabled" is false. It shows the lock only if the adapter is not
						// enabled after one second.
						if(prefs.getBoolean("btDisabled",true)) {
							mBluetoothAdapter.disable();
						}
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!mBluetoothAdapter.isEnabled()) {
									if (!prefs.getBoolean("isPattern", false)) {
										Intent it = new Intent(mContext, AppLockActivity.class);
										it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										it.putExtra("btLock", true);
										mContext.startActivity(it);
									} else {
										confirmPattern(prefs, "com.bt");
									}
								}
							}

						}, 1000);

						break;
					case BluetoothAdapter.STATE_ON:
						// Reaching the on state sets the flag again, so the next time Bluetooth
						// turns on it is switched off.
						edit.putBoolean("btDisabled",true);
						edit.commit();
						break;
				}
			}
		}
	}

	private void confirmPattern(final SharedPreferences prefs,String packName) {
		Intent pIntent = new Intent(mContext, ResetActivity.class);
		// The pending intent opens ResetActivity as the forgot-pattern path. FLAG_CANCEL_CURRENT
		// with request code 12345 replaces any earlier pending intent with the same code.
		pIntent.putExtra("isFromReset", true);
		PendingIntent pi = PendingIntent.getActivity(mContext, 12345,
				pIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
				mContext, LockPatternActivity.class);
		patternIntent.putExtra("packName",packName);
		patternIntent.putExtra("isStealthMode",
				prefs.getBoolean("stealthMode", false));
		patternIntent.putExtra("isFromLock", true);
		// Any packName other than "com.wifi" gets the Bluetooth extra.
		if(packName.equals("com.wifi"))
			patternIntent.putExtra("wifiLock",true);
		else patternIntent.putExtra("btLock",true);
		// A receiver's context is not an activity, so NEW_TASK is required to start one from it.
		patternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		patternIntent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);
		mContext.startActivity(patternIntent);
	}
}
