/*
 * Drives the app-lock service and its lock screens under Robolectric, through helpers statically
 * imported from AppLockTest. Each test starts from the state setUp builds: a saved pattern, the
 * passcode "1234" in the preferences, and com.alpha locked. The service is told which package is
 * in front, and the intent it returns is started as the lock screen, then answered with a pattern
 * draw or button clicks. Assertions follow MyAppLockService.locked_list: an unlock takes com.alpha
 * out, and going home or turning the screen off puts it back. The Wi-Fi and Bluetooth tests start
 * from a state broadcast instead and unlock through the intent the service starts.
 */
package calculator.applock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.calculator.Cadenas.R;
import com.calculator.Cadenas.ResetActivity;
import secret.applock.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import static calculator.applock.AppLockTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App lock jobs 3, 4 and 6: the lock service, the pattern and passcode locks, the Wi-Fi / Bluetooth lock. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	/**
	 * The passcode "1234" saved in setUp, as the buttons pressed in order; the same buttons
	 * pressed in reverse are refused.
	 */
	private static final int[] PASS = {R.id.btnLock1, R.id.btnLock2, R.id.btnLock3, R.id.btnLock4};
	/**
	 * Cells handed to draw that do not make up the saved PATTERN, so every draw with them fails.
	 */
	private static final int[] WRONG = {0, 3, 6, 7};

	@Before
	public void setUp() {
		reset();
		savePattern();
		// Only the passcode screens read this; the pattern screens compare against the pattern
		// saved just above.
		prefs().edit().putString("password", "1234").commit();
		lockedAlpha();
	}

	@Test
	public void lockedAppOpensThePatternAndIsLockedAgainAtTheHomeScreen() {
		// With isPattern on, the service answers with the compare-pattern action rather than the
		// passcode screen.
		prefs().edit().putBoolean("isPattern", true).commit();
		MyAppLockService s = service();
		Intent it = front(s, "com.alpha");
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, it.getAction());
		Activity lock = start(LockPatternActivity.class, it);
		draw(lock, PATTERN);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertFalse(MyAppLockService.locked_list.contains("com.alpha"));
		// Once unlocked, the same package coming to the front again gets null, meaning no lock
		// screen.
		assertNull(front(s, "com.alpha"));

		// Any other package in front, here the home screen, returns com.alpha to locked_list, so
		// its next appearance starts the pattern screen again.
		front(s, "com.home");
		assertTrue(MyAppLockService.locked_list.contains("com.alpha"));
		assertEquals(LockPatternActivity.class.getName(), front(s, "com.alpha").getComponent().getClassName());
	}

	@Test
	public void fingerprintOnWithNoneEnrolledLeavesThePatternLockWorking() {
		prefs().edit().putBoolean("isPattern", true).putBoolean("isFinger", true).commit();
		// Sensor, permission and a secure keyguard are present but no finger is enrolled, so the
		// lock shows the toast and keeps taking pattern input.
		ShadowFingerprintManager finger = Shadow.extract(app().getSystemService(FingerprintManager.class));
		finger.setIsHardwareDetected(true);
		shadowOf(app()).grantPermissions("android.permission.USE_FINGERPRINT");
		shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		Activity lock = start(LockPatternActivity.class, front(service(), "com.alpha"));
		assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
		draw(lock, PATTERN);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
	}

	@Test
	public void wrongPatternsUpToTheMaximumAndForgotPattern() {
		prefs().edit().putBoolean("isPattern", true).commit();
		Intent it = front(service(), "com.alpha");
		Activity lock = start(LockPatternActivity.class, it);
		// Four failed draws (i = 1 to 4) each show "Try again"; the fifth draw below reaches the
		// limit.
		for (int i = 1; i < 5; i++) {
			draw(lock, WRONG);
			assertEquals("Try again", info(lock));
		}
		draw(lock, WRONG);
		assertEquals("Maximum Try Over", ShadowToast.getTextOfLatestToast());
		assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
		// At the limit the lock finishes with RESULT_FAILED and sends the user home, and com.alpha
		// stays locked.
		assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(MyAppLockService.locked_list.contains("com.alpha"));

		// Started again from the same intent, the confirm button reads "Forgot pattern?" and leads
		// to ResetActivity with RESULT_FORGOT_PATTERN.
		lock = start(LockPatternActivity.class, it);
		assertEquals("Forgot pattern?", confirm(lock).getText().toString());
		confirm(lock).performClick();
		idle();
		assertEquals(ResetActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(LockPatternActivity.RESULT_FORGOT_PATTERN, shadowOf(lock).getResultCode());
	}

	@Test
	public void passcodeLockAndRelockAfterTheScreenGoesOff() {
		ApplockSettingActivity set = start(ApplockSettingActivity.class, null);
		click(set, R.id.rlRelock);
		// Item 1 of the relock dialog is the screen-off mode that the label then shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("After screen turns off", text(set, R.id.tvImmediately));

		MyAppLockService s = service();
		Activity lock = start(AppLockActivity.class, front(s, "com.alpha"));
		// Typed in reverse, 4 3 2 1, the passcode is refused with a message and the screen stays
		// open; the two idle seconds run the work queued after that refusal before the right code
		// is typed.
		click(lock, R.id.btnLock4, R.id.btnLock3, R.id.btnLock2, R.id.btnLock1);
		assertEquals("Wrong Passcode", text(lock, R.id.tvLockMsg));
		assertFalse(lock.isFinishing());
		idleFor(2);
		click(lock, PASS);
		idle();
		assertTrue(lock.isFinishing());
		assertFalse(MyAppLockService.locked_list.contains("com.alpha"));

		// In screen-off mode, going home no longer relocks the app.
		front(s, "com.home");
		assertFalse(MyAppLockService.locked_list.contains("com.alpha"));
		// Only after the power manager reports the screen off and s.tt is run once does com.alpha
		// go back into locked_list.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		s.tt.run();
		assertTrue(MyAppLockService.locked_list.contains("com.alpha"));
	}

	@Test
	public void wifiTurnedOnIsTurnedOffUntilThePasscode() {
		prefs().edit().putBoolean("wifiLock", true).commit();
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// With wifiLock on, this broadcast leads the service to turn Wi-Fi off and start the
		// passcode screen with a wifiLock extra.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		idleFor(2);
		assertFalse(wifi.isWifiEnabled());
		Intent it = next();
		assertTrue(it.getBooleanExtra("wifiLock", false));

		// The right passcode turns Wi-Fi back on; wifiDisabled is read with a default of true, so
		// it must be stored as false.
		click(start(AppLockActivity.class, it), PASS);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(prefs().getBoolean("wifiDisabled", true));
	}

	@Test
	public void bluetoothTurnedOnIsTurnedOffUntilThePattern() {
		prefs().edit().putBoolean("btLock", true).putBoolean("isPattern", true).commit();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		bt.enable();
		// Same flow as for Wi-Fi, but started by the turning-on state and unlocked by the pattern.
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
		idleFor(2);
		assertFalse(bt.isEnabled());
		Intent it = next();
		assertTrue(it.getBooleanExtra("btLock", false));

		draw(start(LockPatternActivity.class, it), PATTERN);
		assertTrue(bt.isEnabled());
		// Read with a default of true, so btDisabled must be stored as false.
		assertFalse(prefs().getBoolean("btDisabled", true));
	}
}
