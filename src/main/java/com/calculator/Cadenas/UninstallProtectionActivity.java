/*
 * Manages a switch that activates or removes device-administrator rights for MyAdmin. The switch
 * starts from isAdminActive. Turning it on shows an explanation dialog whose OK opens the system
 * add-admin screen. A declined result turns the switch back off, and turning it off removes the
 * admin. The screen also shows a banner ad unless "hideAd" is set. When the "faceDown" preference
 * is on, it listens to the accelerometer and runs a chosen action each time the phone is laid face
 * down. On stop it schedules a one-second check that closes this screen together with
 * MainActivity.main and SettingActivity.act when a call rings, another process is in front, or the
 * screen turns off. The stayOpen flag keeps the admin request from causing that close.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.Utils;

import com.deviceadmin.MyAdmin;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class UninstallProtectionActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * True from getPermissions until onActivityResult, so leaving for the system admin screen does
	 * not close the app.
	 */
	boolean				stayOpen;
	SwitchCompat		uninstall	= null;
	DevicePolicyManager	devicePolicyManager;
	ComponentName		cmpName;
	TelephonyManager	tmanager;

	PowerManager			manager;
	/**
	 * Request code for the add-admin screen, matched in onActivityResult.
	 */
	static final int	RESULT_ENABLE	= 1;

	@Override
	public void onStart()
	{
		super.onStart();
		// Cleared on every start, so the flag only covers the stop caused by the admin request.
		stayOpen = false;
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		try
		{
			// The listener is dropped while stopped and registered again in onResume. Any
			// exception here is ignored.
			if (sensorManager != null)
				sensorManager.unregisterListener(accelerometerListener);
		}
		catch (Exception e)
		{
		}

		EasyTracker.getInstance(this).activityStop(this);

		if (tmanager != null)
		{
			// A new timer is made on each stop. Cancelling it inside run ends its thread after the
			// single run.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask()
			{

				@Override
				public void run()
				{
					timer.cancel();
					try
					{
						// Runs one second after the stop. It checks whether a call is ringing or
						// whether the foreground process differs from this package.
						if (Utils.isRinging(tmanager)
								|| !Utils.getInActivityProcess(getApplicationContext()).equals(
										getPackageName()))
						{
							// While the admin request is pending, the ringing or foreground case
							// is skipped.
							if (!stayOpen)
							{
								MainActivity.main.finish();
								if (SettingActivity.act != null) SettingActivity.act.finish();

								finish();
							}
						}

						// A screen that is off closes the screens and opens CalculatorActivity
						// even when stayOpen is set. Exceptions from these calls are caught and
						// ignored.
						if (!Utils.isScreenOn(manager))
						{
							startActivity(new Intent(getApplicationContext(),
									CalculatorActivity.class));

							MainActivity.main.finish();
							if (SettingActivity.act != null) SettingActivity.act.finish();
							finish();
						}
					}
					catch (Exception e)
					{
					}
				}
			};
			timer.schedule(tt, 1000);
		}

		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// mAdView stays null when ads are hidden, so every ad lifecycle call is guarded.
		if (mAdView != null)
		{
			mAdView.pause();
		}

		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	private AdView		mAdView;
	SharedPreferences	prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstall_protection);

		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		findViewById(R.id.toolbar1).setBackgroundColor(
				getResources().getColor(R.color.toolbar_color_unselected));

		findViewById(R.id.rlstart).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the row flips the switch, which fires onCheckedChanged exactly as a
				// direct toggle does.
				uninstall.setChecked(!uninstall.isChecked());

			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The default is true, so ads load only when "hideAd" has been stored as false.
		if (prefs.getBoolean("hideAd", true) == false)
		{
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					// The ad container is made visible only after an ad has loaded.
					findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}

		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		cmpName = new ComponentName(this, MyAdmin.class);
		manager = (PowerManager) getSystemService(POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		uninstall = (SwitchCompat) findViewById(R.id.uninstall_toggle);

		// A missing policy service is treated as admin not active.
		boolean isEnabled = devicePolicyManager != null && devicePolicyManager.isAdminActive(cmpName);
		uninstall.setChecked(isEnabled);
		// The listener is attached after the initial setChecked, so restoring the state does not
		// open the dialog.
		uninstall.setOnCheckedChangeListener(this);

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView2)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView3)).setTypeface(Utils.tf);
		((TextView) findViewById(R.id.textView4)).setTypeface(Utils.tf);
		try
		{
			// newPosition selects the face-down action: 0 opens the home screen, 1 launches a
			// stored package, 2 opens a stored URL.
			if (prefs.getBoolean("faceDown", false))
			{
				newPosition = prefs.getInt("selectedPos", 0);

				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// get(0) throws when the device has no accelerometer. The catch then skips
				// registration and sensorManager stays set without a listener.
				accelerometerSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(accelerometerListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onDestroy()
	{

		if (mAdView != null)
		{
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		stayOpen = false;
		switch (requestCode)
		{
			case RESULT_ENABLE:
				// Unchecking here fires onCheckedChanged with false, which calls
				// removeActiveAdmin.
				if (resultCode != Activity.RESULT_OK)
				{
					Toast.makeText(this,
							"Without permission Protection will not work", Toast.LENGTH_LONG)
							.show();
					uninstall.setChecked(false);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void getPermissions()
	{

		// Set before the system screen opens, so the onStop triggered by that screen does not
		// close the app.
		stayOpen = true;
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cmpName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Admin Permissions need to Prevent application from Uninstallation and disable Applock.");
		startActivityForResult(intent, RESULT_ENABLE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{

			case R.id.uninstall_toggle:
				// Turning the switch on only shows the dialog. Admin rights are requested when OK
				// is pressed, and cancelling the dialog turns the switch back off.
				if (isChecked)
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(this,
							R.style.Theme_AppCompat_Light_Dialog_Alert);
					builder.setTitle("Information");
					builder.setMessage("By Start Protection, You will be asked to activate Device Administrator Permission for this app. Calculator App uses device administrator permission for prevention of accidentaly Uninstallation and nothing else. To Uninstall this app you need to deactivate device administrator. You can easily deactivate by Turning off Start Protection from the app or you can go to Settings->Security->Device Administrators from your phone anytime.");

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							dialog.dismiss();
							getPermissions();
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							uninstall.setChecked(false);

						}
					});

					builder.create().show();
				}
				else
				{
					// Also reached when the dialog is cancelled or the request is declined,
					// because both paths uncheck the switch.
					devicePolicyManager.removeActiveAdmin(cmpName);
				}
				break;

			default:
				break;
		}

	}

	@Override
	protected void onResume()
	{
		if (mAdView != null)
		{
			mAdView.resume();
		}

		try
		{
			// Registers the listener again after onStop removed it. It is skipped when face-down
			// mode is off, because sensorManager is then null.
			if (sensorManager != null)
				sensorManager.registerListener(accelerometerListener, accelerometerSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch (Exception e)
		{
		}

		super.onResume();
	}

	String			URLInput;
	public int		newPosition;
	SensorManager	sensorManager;
	Sensor			accelerometerSensor;

	/**
	 * Set on the first face-down reading and cleared on a face-up one, so the action fires once
	 * each time the phone is turned face down.
	 */
	boolean	isOpened;

	private SensorEventListener	accelerometerListener	= new SensorEventListener()
														{
															// Face-down detection triggers the configured action once each time the phone turns face down
															@Override
															public void onSensorChanged(
																	SensorEvent sensorEvent)
															{
																try
																{
																	// Gravity is about 9.8 m/s², so z between 9 and 10
																	// means the phone lies face up and z between -10 and
																	// -9 means face down. Face up lets the next face down act again.
																	float z_value = sensorEvent.values[2];
																	// For example, z = 9.5 counts as face up and clears
																	// the flag, and z = -9.5 counts as face down. A
																	// tilted reading such as z = 3 changes nothing.
																	if (z_value > 9
																			&& z_value < 10)
																	{
																		isOpened = false;
																	}
																	else if (z_value > -10
																			&& z_value < -9)
																	{
																		if (!isOpened)
																		{
																			isOpened = true;

																			if (newPosition == 1)
																			{
																				// With no stored package, null is passed to
																				// Utils.launchApp. Any exception thrown from these
																				// actions is caught below.
																				String packageName = prefs
																						.getString(
																								"Package_Name",
																								null);

																				Utils.launchApp(
																						getApplicationContext(),
																						getPackageManager(),
																						packageName);
																			}

																			if (newPosition == 2)
																			{
																				// A missing "URL_Name" gives null to Uri.parse,
																				// which throws and lands in the empty catch.
																				URLInput = prefs
																						.getString("URL_Name",
																								null);
																				Intent myIntent = new Intent(
																						Intent.ACTION_VIEW,
																						Uri.parse(URLInput));
																				startActivity(myIntent);
																			}

																			if (newPosition == 0)
																			{
																				Intent it_Home = new Intent(
																						Intent.ACTION_MAIN);
																				it_Home.addCategory(Intent.CATEGORY_HOME);
																				// NEW_TASK lets the home launcher start as its own
																				// task from this listener.
																				it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																				startActivity(it_Home);
																			}
																		}
																	}
																}
																catch (Exception e)
																{
																}

															}

															@Override
															public void onAccuracyChanged(
																	Sensor sensor, int accuracy)
															{
															}
														};
}
