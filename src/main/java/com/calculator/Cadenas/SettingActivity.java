/*
 * Settings screen of the calculator app. onCreate loads stored options from the default
 * SharedPreferences into switches and labels, and each click or switch change writes back at once
 * through the shared editor field. The face-down feature ties several parts together: the switch
 * registers the accelerometer listener, onPositiveClick and the app or URL dialogs set newPosition
 * and the stored keys, and the listener reads them to pick an action when the phone is turned
 * over. BillingProcessor callbacks for an ad-free product keep the hideAd preference and the
 * ad-free row in step, and onStop schedules a one-second check that may close this screen and
 * MainActivity.
 */
package com.calculator.Cadenas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.Utils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.analytics.tracking.android.EasyTracker;

import customAdapters.AppChooserAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Click, switch, billing and radio-dialog callbacks all land in this one activity, so each handler
 * dispatches on the view id or the position it receives.
 */
public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BillingProcessor.IBillingHandler,
		AlertDialogRadio.AlertPositiveListener {
	/**
	 * Static handle set in onCreate and passed as the Context for dialogs and Utils calls; it
	 * points at the most recently created instance.
	 */
	public static SettingActivity act;
	/**
	 * Stays null when the billing service is unavailable; uses outside the billing callbacks check
	 * for null first.
	 */
	private BillingProcessor bp;
	RelativeLayout rlAdFree;
	SwitchCompat nightBtn, faceBtn, equalBtn, fingerBtn;
	View vNightMode;
	/**
	 * Filled from resources in onCreate, together with the license key and merchant id.
	 */
	private static String PRODUCT_ID = "";

	ToggleButton uninstall;

	SharedPreferences prefs;
	/**
	 * One editor shared by all handlers; puts are followed by commit, so each change is written
	 * synchronously.
	 */
	SharedPreferences.Editor edit;
	/**
	 * Request code for SetEmailActivity; onActivityResult uses it to refresh the shown recovery
	 * e-mail.
	 */
	private static final int REQ_SET_EMAIL = 87;
	TextView tvMailId, tvIntervalTime, tvFDAction;
	String UrlName, PackageName;
	/**
	 * newPosition is the chosen face-down action (0 goes home, 1 launches the stored app, 2 opens
	 * the stored URL) and is persisted as selectedPos; Oldposition only records the last dialog
	 * choice.
	 */
	public int newPosition, Oldposition;

	String URLInput;
	int index;
	/**
	 * value turns true when an app is picked or a URL is opened, and false on URL cancel or
	 * invalid input; isFaceOn mirrors the faceDown preference; isOpened stops repeat triggers
	 * until the phone is turned face up again.
	 */
	boolean value = false, isFaceOn, isOpened;
	SensorManager sensorManager;
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	boolean accelerometerPresent;
	Sensor accelerometerSensor;
	TelephonyManager tmanager;
	PowerManager manager;

	/**
	 * Used by the fingerprint row whenever the switch is disabled; the toast shows the reason
	 * string stored as that row's tag.
	 */
	View.OnClickListener fingerNotSupportClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String reason = (String) (v.getTag());
			Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Both stay null until onCreate reads them from resources.
	 */
	private static String LICENSE_KEY = null;
	private static String MERCHANT_ID = null;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// The listener is registered only while face down is on, so it is only removed in that
		// case.
		if (isFaceOn)
			sensorManager.unregisterListener(accelerometerListener);

		if (tmanager != null) {
			// The timer runs one task one second after the stop, and the task cancels its own
			// timer first.
			final Timer timer = new Timer();
			TimerTask tt = new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					try {

						// Closes this screen and MainActivity when Utils reports a ringing call or
						// a foreground package other than this app.
						if (Utils.isRinging(tmanager)
								|| !Utils.getInActivityProcess(
										getApplicationContext()).equals(
										getPackageName())) {
							MainActivity.main.finish();
							SettingActivity.this.finish();
						}
						// With the screen off, CalculatorActivity is started before both screens
						// close, so the app comes back on the calculator.
						if (!Utils.isScreenOn(manager)) {
							startActivity(new Intent(getApplicationContext(),
									CalculatorActivity.class));
							MainActivity.main.finish();

							SettingActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			timer.schedule(tt, 1000);
		}

	}

	@Override
	protected void onPause() {
		// The exit animation must be set before the pause completes to apply to this transition.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers the listener that onStop removed, so face down keeps working after
		// returning to this screen.
		if (isFaceOn)
			sensorManager.registerListener(accelerometerListener,
					accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		act = SettingActivity.this;
		LICENSE_KEY = getResources().getString(R.string.lic_key);
		MERCHANT_ID = getResources().getString(R.string.billing_id);
		PRODUCT_ID = getResources().getString(R.string.prod_id);

		// BillingProcessor is created only when the gallery Utils flag reports the service as
		// available; otherwise bp stays null.
		if (com.example.albumwisegallary.Utils.isServiceAvailable)
			bp = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, this);
		findViewById(R.id.toolbar1).setBackgroundColor(
				getResources().getColor(R.color.toolbar_color_unselected));
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
		vNightMode = findViewById(R.id.viewNightMode);
		rlAdFree = (RelativeLayout) findViewById(R.id.rlAdFree);
		rlAdFree.setOnClickListener(this);

		// hideAd defaults to true, so the ad-free row shows only when a false value is stored and
		// billing is available.
		if (prefs.getBoolean("hideAd", true)
				|| !com.example.albumwisegallary.Utils.isServiceAvailable) {
			rlAdFree.setVisibility(View.GONE);
		}

		findViewById(R.id.rl_changePassword).setOnClickListener(this);
		findViewById(R.id.rlFaceDown).setOnClickListener(this);
		findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
		findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
		findViewById(R.id.rl_recovery).setOnClickListener(this);

		findViewById(R.id.rlNightMode).setOnClickListener(this);
		findViewById(R.id.rl_interval).setOnClickListener(this);
		findViewById(R.id.rlEqual).setOnClickListener(this);
		findViewById(R.id.rl_rateApp).setOnClickListener(this);
		findViewById(R.id.btnApplocksettings).setOnClickListener(this);
		findViewById(R.id.rlBack).setOnClickListener(this);
		findViewById(R.id.rlHint).setOnClickListener(this);

		nightBtn = (SwitchCompat) findViewById(R.id.night_btn);

		Utils.getStaticNightMode(act);
		nightBtn.setChecked(Utils.isNightMode);
		// The overlay starts hidden; onCheckedChanged makes it visible when night mode is switched
		// on.
		vNightMode.setVisibility(View.GONE);

		Utils.setViewNightMode(vNightMode);

		fingerBtn = (SwitchCompat) findViewById(R.id.finger_btn);

		// Listeners are attached after setChecked, so loading the initial state does not write
		// preferences, show toasts or start the overlay animation.
		nightBtn.setOnCheckedChangeListener(this);

		faceBtn = (SwitchCompat) findViewById(R.id.face_btn);
		isFaceOn = prefs.getBoolean("faceDown", false);
		faceBtn.setChecked(isFaceOn);
		faceBtn.setOnCheckedChangeListener(this);

		equalBtn = (SwitchCompat) findViewById(R.id.equal_btn);
		equalBtn.setChecked(prefs.getBoolean("needEqual", false));
		equalBtn.setOnCheckedChangeListener(this);

		((TextView) findViewById(R.id.tvQue)).setText("" + prefs.getString(
				"seq_question", "Doesn't save any question yet."));
		((TextView) findViewById(R.id.tvAns)).setText(prefs.getString(
				"seq_answer", "default"));
		View rlFingerMode = findViewById(R.id.rlFingerMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Fingerprint API exists from Android 6.0 on
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

			// The switch is enabled only with hardware present, a secure lock screen and at least
			// one enrolled fingerprint; every other branch disables it and gives the row a tag
			// with the reason.
			if (fingerprintManager.isHardwareDetected()) {

				if (keyguardManager.isKeyguardSecure()
						&& fingerprintManager.hasEnrolledFingerprints()) {
					rlFingerMode.setOnClickListener(this);
					fingerBtn.setChecked(prefs.getBoolean("isFinger", false));
					fingerBtn.setOnCheckedChangeListener(this);
				} else {
					rlFingerMode
							.setTag("Please set atLeast one fingerprint on your phone");
					rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
					fingerBtn.setClickable(false);
					fingerBtn.setEnabled(false);
				}
			} else {
				fingerBtn.setClickable(false);
				fingerBtn.setEnabled(false);
				rlFingerMode
						.setTag("Suitable FingerPrint hardware not detected in your phone");
				rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
			}
		} else {
			fingerBtn.setClickable(false);
			fingerBtn.setEnabled(false);
			rlFingerMode
					.setTag("Suitable FingerPrint hardware not detected in your phone");
			rlFingerMode.setOnClickListener(fingerNotSupportClickListener);
		}
		tvMailId = (TextView) findViewById(R.id.textView5);
		tvMailId.setText(prefs.getString("regEmail",
				"you did not set any e-mailId to recover password"));
		tvMailId.setTypeface(Utils.tf);
		tvIntervalTime = (TextView) findViewById(R.id.tvIntervalTime);
		tvFDAction = (TextView) findViewById(R.id.tvFDAction);
		tvIntervalTime.setTypeface(Utils.tf);
		tvFDAction.setTypeface(Utils.tf);
		// Interval is stored in seconds with a default of 2; a stored 8 shows as "8 sec".
		tvIntervalTime.setText(prefs.getInt("interval", 2) + " sec");

		newPosition = prefs.getInt("selectedPos", 0);

		// Label by selectedPos: 0 gives the close-app text, 1 the another-app text plus the stored
		// app name, any other value the website text plus the stored URL.
		tvFDAction
				.setText(newPosition == 0 ? getResources().getString(
						R.string.action_close_app)
						: newPosition == 1 ? getResources().getString(
								R.string.action_another_app)
								+ prefs.getString("app_name", "")
								: getResources().getString(
										R.string.action_website)
										+ prefs.getString("URL_Name", ""));

		// If the lookup throws, accelerometerPresent stays false and the face switch refuses to
		// turn on.
		try {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensorList = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			// The first accelerometer in the list is the one used.
			if (sensorList.size() > 0) {
				accelerometerPresent = true;
				accelerometerSensor = sensorList.get(0);
			} else {
				accelerometerPresent = false;
			}
		} catch (Exception ex) {
		}

		if (isFaceOn)
			sensorManager.registerListener(accelerometerListener,
					accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onClick(View view) {
		// Several rows only flip their switch; the switch then runs onCheckedChanged, which stores
		// the value.
		switch (view.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.rlHint:
			DialogUtils.showSettingHintDialog(act);
			break;
		case R.id.rl_changePassword:
			startActivity(new Intent(getApplicationContext(),
					ChangePasscodeActivity.class));
			overridePendingTransition(R.anim.activitychange, 0);
			break;
		// This id reaches here only when fingerprints are usable; otherwise the row has
		// fingerNotSupportClickListener instead.
		case R.id.rlFingerMode:
			fingerBtn.setChecked(!fingerBtn.isChecked());
			break;
		case R.id.rlEqual:
			equalBtn.setChecked(!equalBtn.isChecked());
			break;
		case R.id.rl_rateApp:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ getPackageName())));
			break;
		case R.id.rl_uninstall_protection:
			edit.putBoolean("isNew", false);
			edit.commit();
			startActivity(new Intent(getApplicationContext(),
					UninstallProtectionActivity.class));
			break;
		case R.id.rl_recovery:
			Intent itRec = new Intent(getApplicationContext(),
					SetEmailActivity.class);
			// The fromReset extra is set, and the result returns with REQ_SET_EMAIL so the shown
			// address can be refreshed.
			itRec.putExtra("fromReset", true);
			startActivityForResult(itRec, REQ_SET_EMAIL);
			overridePendingTransition(R.anim.activitychange,
					android.R.anim.fade_out);
			break;
		case R.id.rlFaceDown:
			faceBtn.setChecked(!faceBtn.isChecked());
			break;
		case R.id.rlFaceDownAction:
			// The dialog preselects the current action, and its choice comes back through
			// onPositiveClick.
			AlertDialogRadio alert = new AlertDialogRadio();
			Bundle b = new Bundle();
			b.putInt("position", newPosition);
			alert.setArguments(b);
			alert.show(getFragmentManager(), "alert_dialog_radio");
			break;
		case R.id.rlAdFree:
			purchaseAdFree();
			break;
		case R.id.rlNightMode:
			nightBtn.setChecked(!nightBtn.isChecked());
			break;
		case R.id.rl_interval:
			openIntervalChooser();
			break;
		case R.id.btnApplocksettings:
			startActivity(new Intent(getApplicationContext(),
					ApplockSettingActivity.class));
			overridePendingTransition(R.anim.activitychange,
					android.R.anim.fade_out);
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each case puts its key and the commit after the switch writes it; face_btn also commits
		// inside its own branches.
		switch (buttonView.getId()) {
		case R.id.stealth_btn:
			edit.putBoolean("stealthMode", isChecked);
			break;
		case R.id.night_btn:
			// Updates the static flag as well as the stored key, so the in-memory state matches at
			// once.
			Utils.isNightMode = isChecked;
			edit.putBoolean("isNightMode", isChecked);
			if (isChecked) {
				vNightMode.setVisibility(View.VISIBLE);
				vNightMode.animate().alpha(1f);
			} else {
				// Turning night mode off only fades the overlay to alpha 0; its visibility stays
				// VISIBLE.
				vNightMode.animate().alpha(0f);
			}
			break;
		case R.id.finger_btn:
			edit.putBoolean("isFinger", isChecked);
			if (isChecked)
				Toast.makeText(getApplicationContext(),
						"Fingerprint enabled for calculator and App lock",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), "Fingerprint Disabled",
						Toast.LENGTH_SHORT).show();

			break;

		case R.id.equal_btn:
			edit.putBoolean("needEqual", isChecked);
			if (isChecked)
				Toast.makeText(
						getApplicationContext(),
						"Remember to press = button after enter correct password into calculator",
						Toast.LENGTH_LONG).show();
			break;
		// Turning the switch on without an accelerometer sets it back off. CompoundButton does not
		// call the listener again from inside it, so faceDown stays unstored (off).
		case R.id.face_btn:
			if (isChecked) {
				if (accelerometerPresent) {
					edit.putBoolean("faceDown", true);
					edit.commit();
					isFaceOn = true;
					// Registered at the same time isFaceOn becomes true, matching the checks in
					// onResume and onStop.
					sensorManager.registerListener(accelerometerListener,
							accelerometerSensor,
							SensorManager.SENSOR_DELAY_NORMAL);
				} else {
					Toast.makeText(getApplicationContext(),
							"Accelerometer sensor is not preset to avail this function.",
							Toast.LENGTH_LONG).show();
					faceBtn.setChecked(false);
				}
			} else {
				edit.putBoolean("faceDown", false);
				edit.commit();
				isFaceOn = false;
				sensorManager.unregisterListener(accelerometerListener);
			}
			break;
		}

		edit.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the billing library handles is not treated as the e-mail request; otherwise a
		// successful REQ_SET_EMAIL reloads the stored address.
		if (bp != null && bp.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (requestCode == REQ_SET_EMAIL && resultCode == RESULT_OK) {
				tvMailId.setText(prefs.getString("regEmail",
						"you did not set any e-mailId to recover password"));
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void purchaseAdFree() {
		if (bp != null) {
			// The purchase outcome comes back through onProductPurchased or onBillingError.
			bp.purchase(this, PRODUCT_ID);
		} else {
			showToast("sorry, Billing Processor not available.");
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		showToast("Product Purchased: " + productId);
		// Storing hideAd as true keeps the ad-free row hidden on later opens as well.
		edit.putBoolean("hideAd", true);
		edit.commit();
		rlAdFree.setVisibility(View.GONE);
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
	}

	@Override
	public void onBillingInitialized() {
		// Once billing is ready, caches the price text and syncs hideAd with the purchase state;
		// the row's visibility is only reapplied on the next onCreate.
		SkuDetails details = bp.getPurchaseListingDetails(PRODUCT_ID);
		if (details != null) {
			Log.d("main", details.priceText + "");
			boolean isPurchased = bp.isPurchased(PRODUCT_ID);
			edit.putString("price", details.priceText);
			edit.putBoolean("hideAd", isPurchased);
			edit.commit();
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		// Unlike onBillingInitialized, this also shows or hides the row at once.
		boolean isPurchased = bp.isPurchased(PRODUCT_ID);
		edit.putBoolean("hideAd", isPurchased);
		edit.commit();

		if (isPurchased) {
			rlAdFree.setVisibility(View.GONE);
		} else {
			rlAdFree.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onPositiveClick(int position) {
		// Choice 0 is stored immediately; choices 1 and 2 open a dialog and store selectedPos only
		// when the user completes it, so newPosition keeps the old action if the dialog is
		// cancelled.
		Oldposition = position;
		switch (position) {

		case 0:
			this.newPosition = 0;
			edit.putString("CloseAppIns", "CLS_APP");
			edit.putInt("selectedPos", newPosition);
			edit.commit();
			tvFDAction.setText(getResources().getString(
					R.string.action_close_app));
			break;

		case 1:
			installedApplications();
			if (value) {
				Oldposition = newPosition;
			} else {
				Oldposition = position;
			}
			break;

		case 2:
			URLLaunch();
			if (value) {
				Oldposition = newPosition;
			} else {
				Oldposition = position;
			}
			break;

		default:
			break;
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void URLLaunch() {
		AlertDialog.Builder builder;
		// Uses the Material light alert theme on Lollipop and newer, and the default dialog theme
		// otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(this);
		builder.setTitle("New Website");
		builder.setMessage("Enter your URL here")
				.setPositiveButton("OK", null)
				.setNegativeButton("CANCEL", null);
		builder.setCancelable(false);
		final EditText input = new EditText(getApplicationContext());
		input.setTextColor(Color.BLACK);
		input.setTypeface(Utils.tf);

		// Text input with the email-address variation, which gives a keyboard suited to typing
		// addresses.
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		final AlertDialog alertDialog = builder.create();
		alertDialog.setView(input);

		// Own button listeners keep the dialog open on an invalid URL
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button btnPositive = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						String url = input.getEditableText().toString();

						if (Patterns.WEB_URL.matcher(url).matches()) {

							if (!url.startsWith("https://")
									&& !url.startsWith("http://")) {
								url = "http://" + url;
							}
							UrlName = url;
							dialog.dismiss();
							newPosition = 2;

							edit.putString("URL_Name", UrlName);
							edit.putInt("selectedPos", newPosition);
							edit.commit();
							tvFDAction.setText(getResources()
									.getString(R.string.action_website) + url);
						} else {
							Toast.makeText(getApplicationContext(),
									"INVALID URL", Toast.LENGTH_SHORT).show();
							// Because the button has its own listener, the dialog stays open after
							// a toast for invalid input.
							value = false;
							Oldposition = 2;
						}
						// index is set to 2 whether or not the URL was valid.
						index = 2;

					}
				});
				Button btnNegative = alertDialog
						.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cancel dismisses the dialog without changing newPosition or the stored
						// URL.
						alertDialog.dismiss();
						value = false;
					}
				});
			}
		});
		alertDialog.show();
	}

	public void installedApplications() {

		// The adapter is built only from launchable apps, so any row picked can be started by the
		// face-down action.
		final AppChooserAdapter mAppInfoAdapter = new AppChooserAdapter(this,
				getInstalledApplication(this), getPackageManager());

		final Dialog apps = new Dialog(this);
		apps.setContentView(R.layout.app_layout);

		final ListView mListAppInfo = (ListView) apps.findViewById(R.id.lvApp);

		mListAppInfo.setAdapter(mAppInfoAdapter);

		mListAppInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				AppChooserAdapter appInfoAdapter = (AppChooserAdapter) parent
						.getAdapter();
				ApplicationInfo appInfo = (ApplicationInfo) appInfoAdapter
						.getItem(pos);
				// Stores the package name and the visible label; the label is shown in tvFDAction
				// here and by onCreate on later opens.
				PackageName = appInfo.packageName;
				edit.putString("Package_Name", PackageName);
				edit.putString("app_name",
						appInfo.loadLabel(getPackageManager()) + "");
				value = true;
				newPosition = 1;
				edit.putInt("selectedPos", newPosition);
				edit.commit();
				index = 1;
				apps.dismiss();
				tvFDAction.setText(getResources().getString(
						R.string.action_another_app)
						+ prefs.getString("app_name", ""));
			}
		});
		apps.show();
	}

	// Installed apps that can be launched
	public List<ApplicationInfo> getInstalledApplication(Context c) {
		PackageManager pm = c.getPackageManager();
		List<ApplicationInfo> apps = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);
		List<ApplicationInfo> userAppInfos = new ArrayList<ApplicationInfo>();

		// Packages with no launch intent are dropped from the list.
		for (ApplicationInfo info : apps) {
			Intent intent = pm.getLaunchIntentForPackage(info.packageName);
			if (intent != null) {
				userAppInfos.add(info);
			}
		}

		return userAppInfos;
	}

	/**
	 * Registered only while face down is on; isOpened acts as a latch, so the action fires once
	 * per turn-over.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int acc) {

		}

		public void onSensorChanged(SensorEvent event) {
			// z axis is about -9.8 when the phone lies face down
			float z_value = event.values[2];
			// Readings between 9 and 10 on z mean the screen faces up and let the next face down
			// act again; only a reading between -10 and -9 counts as face down. Both ranges are
			// open, so exactly 9 or -9 matches neither.
			if (z_value > 9 && z_value < 10) {
				isOpened = false;
			} else if ((z_value > -10 && z_value < -9) && !isOpened) {
				isOpened = true;

				// Actions follow the in-memory newPosition, which onCreate and the choice dialogs
				// keep equal to selectedPos.
				if (newPosition == 1) {
					String packageName = prefs.getString("Package_Name", null);
					Utils.launchApp(getApplicationContext(), getPackageManager(), packageName);
					
				}
				if (newPosition == 2) {
					// The URL was stored by URLLaunch with an http or https prefix, so Uri.parse
					// gets a full address.
					URLInput = prefs.getString("URL_Name", null);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(URLInput));
					startActivity(intent);
					value = true;
					newPosition = 2;

				}
				if (newPosition == 0) {

					// Action 0 starts the home screen in a new task, which moves this app to the
					// background.
					Intent it_Home = new Intent(Intent.ACTION_MAIN);
					it_Home.addCategory(Intent.CATEGORY_HOME);
					it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it_Home);
				}
			}

		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openIntervalChooser() {
		// options and timeInSecs are parallel arrays: picking "1 min" at index 6 stores 60 and
		// shows "1 min".
		final CharSequence[] options = { "1 sec", "2 sec", "4 sec", "8 sec",
				"20 sec", "40 sec", "1 min" };
		int[] timeInSecs = { 1, 2, 4, 8, 20, 40, 60 };
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Slideshow Interval");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The label shows the option text, while the stored value is the matching number
				// of seconds.
				dialog.dismiss();
				tvIntervalTime.setText(options[which]);
				edit.putInt("interval", timeInSecs[which]);
				edit.commit();
			}
		});
		builder.create().show();
	}
}
