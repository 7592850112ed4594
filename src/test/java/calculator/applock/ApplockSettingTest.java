/*
 * Robolectric tests cover the app lock settings screen. Each test begins from a fresh
 * ApplockSettingActivity with pattern mode and a stored passcode. A settings row starts a child
 * screen for result; opened builds that child from the recorded intent, the test works it, and
 * giveBack returns its result to the settings. Other tests follow a setting to its effect: the
 * lock screen the service opens, the freeze alarm, the package-added receiver and the
 * accessibility lock.
 */
package calculator.applock;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.calculator.Cadenas.AlarmReciever;
import com.calculator.Cadenas.R;
import secret.applock.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Collections;

import static calculator.applock.AppLockTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App lock job 5: the app lock settings. */
@RunWith(RobolectricTestRunner.class)
public class ApplockSettingTest {

	private static final String INSTALLER = "com.google.android.packageinstaller";
	private ApplockSettingActivity set;

	@Before
	public void setUp() {
		reset();
		// The lock type starts as pattern and the passcode "1234" is what the accessibility test
		// later types.
		prefs().edit().putBoolean("isPattern", true).putString("password", "1234").commit();
		set = start(ApplockSettingActivity.class, null);
	}

	private static void choose(int item) {
		// Clicks a list item of the newest AlertDialog, and idle lets the screen it starts get
		// recorded.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Starts the screen the settings asked for a result from. */
	private Activity opened(Class<? extends Activity> type) {
		Intent it = forResult(set);
		// Fails if settings started a different screen for result.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return start(type, it);
	}

	@Test
	public void lockTypeSwitchesBetweenPatternAndPasscode() {
		click(set, R.id.rl_LockType);
		// Item 1 picks the passcode type, which opens SetAppPwdActivity.
		choose(1);
		Activity pwd = opened(SetAppPwdActivity.class);
		// The keys enter 4321; after the confirm prompt a mismatch shows "Wrong Match", and
		// entering 4321 again completes it.
		click(pwd, R.id.r4, R.id.r3, R.id.r2, R.id.r1);
		assertEquals("Confirm Passcode", text(pwd, R.id.lock_textView1));
		click(pwd, R.id.r5, R.id.r6, R.id.r7, R.id.r8);
		assertEquals("Wrong Match", text(pwd, R.id.lock_textView1));
		click(pwd, R.id.r4, R.id.r3, R.id.r2, R.id.r1);
		giveBack(set, pwd);
		assertEquals("Passcode has been set", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("isPattern", true));
		assertEquals("4321", prefs().getString("password", null));
		assertEquals("Passcode", text(set, R.id.textView6));
		assertEquals(View.GONE, set.findViewById(R.id.llPattern).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.llPasscode).getVisibility());

		click(set, R.id.rl_changePassword);
		Activity change = opened(SetAppPwdActivity.class);
		click(change, R.id.rClose);
		giveBack(set, change);
		assertEquals("Password did not changed ", ShadowToast.getTextOfLatestToast());

		click(set, R.id.rl_LockType);
		// Item 0 goes back to pattern; cancelling the pattern screen leaves passcode mode in
		// place.
		choose(0);
		Activity lock = opened(LockPatternActivity.class);
		click(lock, R.id.alp_42447968_button_cancel);
		giveBack(set, lock);
		assertEquals("Unsuccessful", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("isPattern", true));
	}

	@Test
	public void changingThePatternAsksForTheOldOneFirst() {
		// A saved pattern is needed for the compare step to accept the drawn one.
		savePattern();
		click(set, R.id.rl_changePattern);
		Activity old = opened(LockPatternActivity.class);
		assertEquals("Draw your old pattern", info(old));
		draw(old, PATTERN);
		giveBack(set, old);
		// Only after the old pattern matches do the settings ask for a new one.
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, forResult(set).getAction());
	}

	/** Lines the pattern view draws: the path over the cells drawn so far. */
	private static int pathLines(Activity lock) {
		// A one-element array lets the anonymous Canvas add to the count.
		final int[] lines = {0};
		// Every drawLine call the view makes on this Canvas is counted.
		lock.findViewById(R.id.alp_42447968_view_lock_pattern).draw(new Canvas() {
			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
				lines[0]++;
			}
		});
		return lines[0];
	}

	@Test
	public void soundVibrateAndStealthAreSavedAndStealthHidesThePath() {
		savePattern();
		lockedAlpha();
		MyAppLockService s = service();
		Activity lock = start(LockPatternActivity.class, front(s, "com.alpha"));
		// The drag is not lifted, so the view still draws the path in progress.
		draw(lock, false, 0, 1, 2);
		assertTrue(pathLines(lock) > 0);

		// Each row toggles one flag: sound goes from on to off, and vibrate and stealth go from
		// off to on.
		click(set, R.id.rlSound, R.id.rlVib, R.id.rl_stealth);
		assertFalse(prefs().getBoolean("sound_flag_app", true));
		assertTrue(prefs().getBoolean("vib_flag_app", false));
		assertTrue(prefs().getBoolean("stealthMode", false));
		// A new lock screen is opened so it reads stealth mode when it starts.
		lock = start(LockPatternActivity.class, front(s, "com.alpha"));
		draw(lock, false, 0, 1, 2);
		assertEquals(0, pathLines(lock));
	}

	@Test
	public void freezeStopsTheLockUntilTheAlarm() throws Exception {
		lockedAlpha();
		MyAppLockService s = service();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		click(set, R.id.rlFreeze);
		// Item 1 schedules an alarm about 3600000 ms (one hour) ahead; the check allows 60000 ms
		// either way.
		choose(1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 3600000, alarm.triggerAtTime, 60000);
		assertTrue(text(set, R.id.tvFreezeTime).startsWith("Disabled until "));
		assertTrue(prefs().getBoolean("isFrozen", false));
		// Freezing makes the running service stop itself.
		assertTrue(shadowOf(s).isStoppedBySelf());

		// Firing the alarm's PendingIntent clears isFrozen and starts the service again.
		alarm.operation.send();
		idle();
		assertFalse(prefs().getBoolean("isFrozen", true));
		assertTrue(started(MyAppLockService.class));

		click(set, R.id.rlFreeze);
		choose(2);
		// Starts recorded so far are cleared, so the check below sees only the start caused by
		// choosing item 0.
		shadowOf(app()).clearStartedServices();
		click(set, R.id.rlFreeze);
		// Item 0 ends the freeze at once: the alarm is cancelled and the row reads "App Lock
		// Enabled".
		choose(0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("App Lock Enabled", text(set, R.id.tvFreezeTime));
		assertFalse(prefs().getBoolean("isFrozen", true));
		assertTrue(started(MyAppLockService.class));
	}

	@Test
	public void uninstallProtectionLocksTheInstaller() {
		lockedAlpha();
		MyAppLockService s = service();
		click(set, R.id.rlUninstallProtection);
		assertTrue(prefs().getBoolean("uninstallProtection", false));
		assertTrue(new DBHelper(app()).getApsHasStateTrue().contains(INSTALLER));
		// Once the installer package is among the locked apps, bringing it to the front opens the
		// pattern lock.
		assertEquals(LockPatternActivity.class.getName(), front(s, INSTALLER).getComponent().getClassName());
	}

	/** PACKAGE_ADDED handed to the receiver the manifest names for it, as the system does. */
	private static void installed(String pack, boolean replacing) {
		// EXTRA_REPLACING tells an update apart from a new install.
		Intent it = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)).putExtra(Intent.EXTRA_REPLACING, replacing);
		// Checks that the manifest routes PACKAGE_ADDED to AlarmReciever before calling it
		// directly.
		assertEquals(AlarmReciever.class.getName(), app().getPackageManager().queryBroadcastReceivers(it, 0).get(0).activityInfo.name);
		new AlarmReciever().onReceive(app(), it);
	}

	@Test
	public void newAppsAreLockedWhenAsked() {
		// Before instaLock is on, a new install is not locked.
		installed("com.first", false);
		click(set, R.id.rlLockNew);
		assertTrue(prefs().getBoolean("instaLock", false));
		installed("com.first", true);
		installed("com.second", false);
		// Neither the install made before instaLock was turned on nor the replacement of com.first
		// got locked, so only com.second is.
		assertEquals(Collections.singletonList("com.second"), new DBHelper(app()).getApsHasStateTrue());
		assertTrue(started(MyAppLockService.class));
	}

	@Test
	public void accessibilityRowAndTheAccessibilityLock() {
		assertEquals("Turn on Accessibility Service", text(set, R.id.tvAccessibility));
		click(set, R.id.rlAccess);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());

		ContentResolver cr = app().getContentResolver();
		// Marking the service as enabled in secure settings makes a newly started settings screen
		// show "Enabled" and store isAccess.
		Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(app(), WindowChangeDetectingService.class).flattenToString());
		set = start(ApplockSettingActivity.class, null);
		assertEquals("Enabled", text(set, R.id.tvAccessibility));
		assertTrue(prefs().getBoolean("isAccess", false));

		// With isPattern false the accessibility lock opens AppLockActivity instead of the pattern
		// screen.
		prefs().edit().putBoolean("isPattern", false).commit();
		lockedAlpha();
		WindowChangeDetectingService w = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
		// The system calls onServiceConnected after binding; here the test calls it by hand.
		w.onServiceConnected();
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName("com.alpha");
		e.setClassName("com.alpha.Main");
		w.onAccessibilityEvent(e);
		Intent it = next();
		assertEquals(AppLockActivity.class.getName(), it.getComponent().getClassName());
		// The four keys enter the passcode from setUp; after that, locked_list no longer holds
		// com.alpha.
		click(start(AppLockActivity.class, it), R.id.btnLock1, R.id.btnLock2, R.id.btnLock3, R.id.btnLock4);
		assertFalse(WindowChangeDetectingService.locked_list.contains("com.alpha"));
	}
}
