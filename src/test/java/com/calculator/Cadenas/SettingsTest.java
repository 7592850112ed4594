/*
 * Exercises the vault's settings screens through Robolectric: each test opens the vault, follows
 * its settings button, clicks rows and dialogs, and then checks default shared preferences, view
 * state, toasts and the intents the screens start. Shadows play the device's part: an
 * accelerometer fed with synthetic readings, fingerprint and keyguard state, installed packages
 * with launcher filters, a resolvable billing service and the device policy manager. The helpers
 * idle the main looper after clicks, so posted dialogs, toasts and callbacks are done before the
 * assertions run.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.deviceadmin.MyAdmin;

import calculator.applock.ApplockSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	/**
	 * The default preferences, where the tests preset values and read back what the screens saved.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Fetched before each test, so every test works with the application Robolectric set up
		// for it.
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The vault, as the calculator opens it. */
	private MainActivity vault() {
		// Built with no intent extras.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private SettingActivity settings() {
		return settings(vault());
	}

	/** The vault's settings button, followed. */
	private SettingActivity settings(MainActivity main) {
		main.findViewById(R.id.rlSetting).performClick();
		// The settings screen is built from the intent the button started, not a blank one.
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets anything the handler posted, such as a dialog, a toast or a
		// saved state, happen before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void chooseItem(ListView list, int position) {
		// performItemClick needs a row view, so one is made from the adapter. The position also
		// serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Sensor addAccelerometer() {
		// Without this registration the shadow sensor manager has no accelerometer, and
		// faceDownWithoutAccelerometerTurnsBackOff relies on that case.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	private void tilt(Sensor sensor, float z) {
		// Only z changes: x and y stay zero and the timestamp is fixed at 1. In these tests a
		// negative z such as -9.5 is the face-down reading and a positive one is face up.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f, 0f, z})
						.setTimestamp(1).build());
	}

	private PackageInfo install(String name, String label) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		// The label given here is what the app picker is expected to show.
		p.applicationInfo.nonLocalizedLabel = label;
		// Adds the package with no activities. A test that wants it launchable must add a launcher
		// activity and filter itself.
		shadowOf(app.getPackageManager()).installPackage(p);
		return p;
	}

	/** Opens the face-down action chooser and confirms the given position. */
	private void chooseAction(SettingActivity s, int position) {
		// Positions in the chooser, as the tests show: 0 is "Close app", 1 opens another app and 2
		// opens a website.
		click(s, R.id.rlFaceDownAction);
		AlertDialog radio = ShadowAlertDialog.getLatestAlertDialog();
		chooseItem(radio.getListView(), position);
		radio.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- 1. vault settings ----

	@Test
	public void recoveryEmailIsCheckedSavedAndShownOnReturn() {
		SettingActivity s = settings();
		click(s, R.id.rl_recovery);
		// The email screen is started for a result, so its answer has to come back through
		// receiveResult.
		Intent asked = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(SetEmailActivity.class.getName(), asked.getComponent().getClassName());

		SetEmailActivity set = Robolectric.buildActivity(SetEmailActivity.class, asked).setup().get();
		EditText email = set.findViewById(R.id.etEmail);
		email.setText("not an address");
		click(set, R.id.btnSave);
		// An invalid address is rejected with a toast: the screen stays open and nothing is
		// stored.
		assertEquals("Please Enter valid E-mail Id", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		assertNull(prefs.getString("regEmail", null));

		email.setText(" me@example.com ");
		click(set, R.id.btnSave);
		assertTrue(set.isFinishing());
		// The surrounding spaces are trimmed before the address is checked and saved.
		assertEquals("me@example.com", prefs.getString("regEmail", null));
		// Robolectric does not pass results between separately built activities, so the result is
		// relayed by hand before the settings row can show it.
		shadowOf(s).receiveResult(asked, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		assertEquals("me@example.com", text(s, R.id.textView5));
	}

	@Test
	public void nightModeCoversTheVaultScreensAndStaysAfterARestart() {
		ActivityController<MainActivity> vault = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = vault.get();
		SettingActivity s = settings(main);
		// The row both shows the overlay at once and saves isNightMode.
		click(s, R.id.rlNightMode);
		assertEquals(View.VISIBLE, s.findViewById(R.id.viewNightMode).getVisibility());
		assertTrue(prefs.getBoolean("isNightMode", false));
		// Going through pause and resume puts the overlay on the vault too, not only on the screen
		// that changed it.
		vault.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.viewNightMode).getVisibility());

		// a restart loses the static flag; the calculator reads it back before the vault opens
		calculator.applock.Utils.isNightMode = false;
		// Built ahead of the vault so that its start-up can restore the cleared flag from
		// preferences.
		Activity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		assertEquals(View.VISIBLE, calc.findViewById(R.id.viewNightMode).getVisibility());
		assertEquals(View.VISIBLE, vault().findViewById(R.id.viewNightMode).getVisibility());
		// A settings screen opened with no intent still shows the saved switch state.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((SwitchCompat) again.findViewById(R.id.night_btn)).isChecked());
	}

	@Test
	public void slideshowIntervalIsChosenSavedAndShownAgain() {
		SettingActivity s = settings();
		// With no saved interval the row reads "2 sec".
		assertEquals("2 sec", text(s, R.id.tvIntervalTime));
		click(s, R.id.rl_interval);
		chooseItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), 6);
		// Item 6 shows as "1 min" right after the choice but is saved as 60 seconds. A freshly
		// opened screen renders that saved value as "60 sec".
		assertEquals("1 min", text(s, R.id.tvIntervalTime));
		assertEquals(60, prefs.getInt("interval", 0));
		assertEquals("60 sec", text(Robolectric.buildActivity(SettingActivity.class).setup().get(),
				R.id.tvIntervalTime));
	}

	@Test
	public void plainRowsSaveEqualShowQuestionHintStoreAndApplockSettings() {
		// commit() writes at once, so the question and answer are in place before the screen reads
		// them.
		prefs.edit().putString("seq_question", "First pet?").putString("seq_answer", "Rex").commit();
		SettingActivity s = settings();
		assertEquals("First pet?", text(s, R.id.tvQue));
		assertEquals("Rex", text(s, R.id.tvAns));

		click(s, R.id.rlEqual);
		// needEqual defaults to false here, so one click turns it on.
		assertTrue(prefs.getBoolean("needEqual", false));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("press = button"));

		click(s, R.id.rlHint);
		assertEquals("Hint (Shortcut)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		click(s, R.id.rl_rateApp);
		Intent store = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The rate row opens the store listing for this app's own package name with ACTION_VIEW.
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
				store.getDataString());

		click(s, R.id.btnApplocksettings);
		assertEquals(ApplockSettingActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fingerprintRowToastsWhyItCannotOrSavesTheSwitch() {
		SettingActivity s = settings();
		// The switch starts disabled because the shadow reports no fingerprint hardware by
		// default.
		assertFalse(s.findViewById(R.id.finger_btn).isEnabled());
		click(s, R.id.rlFingerMode);
		assertEquals("Suitable FingerPrint hardware not detected in your phone",
				ShadowToast.getTextOfLatestToast());

		ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fm.setIsHardwareDetected(true);
		// A fresh screen is opened after each device change, so it sees the new state. With
		// hardware present but nothing enrolled, the toast changes.
		click(settings(), R.id.rlFingerMode);
		assertEquals("Please set atLeast one fingerprint on your phone", ShadowToast.getTextOfLatestToast());

		fm.setDefaultFingerprints(1);
		// Turning the switch on also needs a secure keyguard along with one enrolled fingerprint.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		s = settings();
		click(s, R.id.rlFingerMode);
		assertTrue(((SwitchCompat) s.findViewById(R.id.finger_btn)).isChecked());
		assertTrue(prefs.getBoolean("isFinger", false));
		assertEquals("Fingerprint enabled for calculator and App lock", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeAdsRowOnlyWithBillingAndUnboughtAndAPurchaseStaysUnpaid() {
		prefs.edit().putBoolean("hideAd", false).commit();
		// hideAd false alone does not show the row while no billing service resolves.
		assertEquals(View.GONE, settings().findViewById(R.id.rlAdFree).getVisibility());

		// the store's billing service becomes resolvable; the app notes it when it starts
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
		// Registering the service and an intent filter for the bind action lets an implicit bind
		// intent resolve to it.
		shadowOf(app.getPackageManager()).addIntentFilterForService(billing,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Runs the application's start-up again, since that is when the app notes the billing
		// service.
		app.onCreate();

		SettingActivity s = settings();
		assertEquals(View.VISIBLE, s.findViewById(R.id.rlAdFree).getVisibility());
		click(s, R.id.rlAdFree);
		// A click does not complete a purchase in the test, so hideAd stays false and the row
		// stays visible.
		assertFalse(prefs.getBoolean("hideAd", true));
		assertEquals(View.VISIBLE, s.findViewById(R.id.rlAdFree).getVisibility());

		prefs.edit().putBoolean("hideAd", true).commit();
		// Once hideAd is true the row is hidden, even with billing available.
		assertEquals(View.GONE, settings().findViewById(R.id.rlAdFree).getVisibility());
	}

	// ---- 2. face-down action ----

	@Test
	public void faceDownOpensTheCheckedWebsiteOnce() {
		// The accelerometer has to exist before the switch is turned on; otherwise the switch
		// turns itself back off.
		Sensor accelerometer = addAccelerometer();
		SettingActivity s = settings();
		click(s, R.id.rlFaceDown);
		assertTrue(prefs.getBoolean("faceDown", false));

		chooseAction(s, 2);
		AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(url).getView();
		input.setText("not a url");
		url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An invalid URL gets a toast and leaves the dialog open for another try.
		assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
		assertTrue(url.isShowing());
		input.setText("example.com");
		url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(url.isShowing());
		assertEquals("http://example.com", prefs.getString("URL_Name", null));
		assertEquals("Open website: http://example.com", text(s, R.id.tvFDAction));

		tilt(accelerometer, 9.5f);
		// A face-up reading starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		tilt(accelerometer, -9.5f);
		// Two face-down readings in a row start the website only once, so the action follows the
		// change to face down, not every reading.
		tilt(accelerometer, -9.6f);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://example.com", web.getDataString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// turned face up and then down again, it opens the website again
		tilt(accelerometer, 9.5f);
		tilt(accelerometer, -9.5f);
		assertEquals("http://example.com", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void faceDownWithoutAccelerometerTurnsBackOff() {
		SettingActivity s = settings();
		click(s, R.id.rlFaceDown);
		assertEquals("Accelerometer sensor is not preset to avail this function.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(((SwitchCompat) s.findViewById(R.id.face_btn)).isChecked());
		assertFalse(((SwitchCompat) settings().findViewById(R.id.face_btn)).isChecked());
	}

	@Test
	public void anotherAppIsPickedByLabelAndLaunchedOnFaceDown() {
		PackageInfo other = install("com.example.other", "Other App");
		// This package gets no launcher activity, so the picker must leave it out.
		PackageInfo hidden = install("com.example.nolauncher", null);
		ComponentName launcher = new ComponentName(other.packageName, other.packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		Sensor accelerometer = addAccelerometer();
		SettingActivity s = settings();
		click(s, R.id.rlFaceDown);
		chooseAction(s, 1);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
		Adapter apps = list.getAdapter();
		// If the package is missing from the list, at stays -1 and getView(-1) fails the test.
		int at = -1;
		for (int i = 0; i < apps.getCount(); i++) {
			String name = ((ApplicationInfo) apps.getItem(i)).packageName;
			assertFalse(name.equals(hidden.packageName));
			if (name.equals(other.packageName))
				at = i;
		}
		assertEquals("Other App", ((TextView) apps.getView(at, null, list).findViewById(R.id.tvAppName))
				.getText().toString());
		chooseItem(list, at);
		assertEquals("Open app: Other App", text(s, R.id.tvFDAction));

		tilt(accelerometer, -9.5f);
		// A face-down reading starts that package's launcher activity.
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void closeAppSendsEachVaultScreenHomeOnce() {
		Sensor accelerometer = addAccelerometer();
		// The preset is website (2), so choosing 0 shows that the choice overwrites it.
		prefs.edit().putInt("selectedPos", 2).putString("URL_Name", "http://example.com").commit();
		ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
		SettingActivity s = settings(open.get());
		click(s, R.id.rlFaceDown);
		chooseAction(s, 0);
		assertEquals(0, prefs.getInt("selectedPos", -1));
		assertEquals("Close app", text(s, R.id.tvFDAction));

		// The vault goes through stop and restart before the tilt, and it must still send home
		// only once.
		open.pause().stop().restart().start().resume();
		Robolectric.buildActivity(UninstallProtectionActivity.class).setup();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// The queue was drained just before this, so only the tilt's intents follow. Three open
		// vault screens (vault, settings, protection) give three home intents, and the second
		// reading adds none.
		tilt(accelerometer, -9.5f);
		tilt(accelerometer, -9.5f);
		for (int screen = 0; screen < 3; screen++)
			assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---- 3. uninstall protection ----

	@Test
	public void uninstallProtectionExplainsRequestsAdminAndRemovesIt() {
		SettingActivity s = settings();
		click(s, R.id.rl_uninstall_protection);
		UninstallProtectionActivity u = Robolectric.buildActivity(UninstallProtectionActivity.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		// Turning protection on first shows an explanation dialog. Its positive button starts the
		// request for a result.
		click(u, R.id.rlstart);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(info).getTitle());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent request = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		ComponentName admin = new ComponentName(app, MyAdmin.class);
		// The request names the MyAdmin receiver of this app.
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		shadowOf(dpm).setActiveAdmin(admin);
		// The admin is made active before RESULT_OK arrives, so the switch shows it on.
		shadowOf(u).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(((SwitchCompat) u.findViewById(R.id.uninstall_toggle)).isChecked());

		u = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
		// A new screen reads the active admin state, so the switch is on from the start.
		assertTrue(((SwitchCompat) u.findViewById(R.id.uninstall_toggle)).isChecked());
		click(u, R.id.rlstart);
		// Clicking while protection is on removes the admin.
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	public void refusedAdminOrCancelledExplanationTurnsTheSwitchOff() {
		UninstallProtectionActivity u = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
		SwitchCompat toggle = u.findViewById(R.id.uninstall_toggle);
		click(u, R.id.rlstart);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toggle.isChecked());
		// Cancelling the explanation turns the switch off and starts no request at all.
		assertNull(shadowOf(u).getNextStartedActivityForResult());

		click(u, R.id.rlstart);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(u).getNextStartedActivityForResult().intent;
		// A refused request gives a toast and turns the switch back off.
		shadowOf(u).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("Without permission Protection will not work", ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());
	}
}
