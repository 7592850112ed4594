/*
 * Tests the guard that closes vault screens after one stops, by driving activity lifecycles with
 * Robolectric controllers and then waiting for the Timer threads the guard starts. Each test
 * either sets a device condition through a shadow (screen not interactive, a ringing call, another
 * app's process in front) or sets none, then stops a screen and calls awaitGuards. It then checks
 * which screens are finishing and which activity was started. The settings helper keeps the vault
 * controller in a field, so a test can also check the screen beneath settings.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-second check after a vault screen stops. It runs on a java.util.Timer thread, so the
 * tests wait in real time until the timer threads have run their tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Set by settings(), so a test can check that the vault under the settings screen finishes or
	 * stays open.
	 */
	private ActivityController<MainActivity> vault;

	/** Opens the vault, then follows its settings button. */
	private ActivityController<SettingActivity> settings() {
		vault = Robolectric.buildActivity(MainActivity.class).setup();
		vault.get().findViewById(R.id.rlSetting).performClick();
		Intent next = shadowOf(vault.get()).getNextStartedActivity();
		// The settings screen is built from the very intent the vault's button started, so it gets
		// any extras the vault put on it.
		return Robolectric.buildActivity(SettingActivity.class, next).setup();
	}

	/**
	 * Runs the main looper, as the main thread would, until every Timer thread has run its task
	 * and waits on an empty queue (seen twice in a row), at most ten seconds.
	 */
	private static void awaitGuards() throws InterruptedException {
		// The limits work out as 500 rounds of at least 20 ms, which gives the ten seconds. Idle
		// readings count only from i = 51, after about one second of sleeps, so the one-second
		// check has had time to be scheduled and run before an idle reading can end the loop.
		for (int i = 0, idle = 0; i < 500 && idle < 2; i++) {
			// Runs whatever is queued on the main looper before each check, so work that reaches
			// the main thread takes effect before the next reading.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			idle = i > 50 && timersIdle() ? idle + 1 : 0;
		}
	}

	/**
	 * A Timer- thread counts as idle only in WAITING with nothing but java.* frames on its stack.
	 * A Timer holding a scheduled task sleeps in TIMED_WAITING, and one running a task has app
	 * frames, so either case returns false. With no Timer threads at all the result is true.
	 */
	private static boolean timersIdle() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (!t.getKey().getName().startsWith("Timer-"))
				continue;
			if (t.getKey().getState() != Thread.State.WAITING)
				return false;
			for (StackTraceElement frame : t.getValue())
				if (!frame.getClassName().startsWith("java."))
					return false;
		}
		return true;
	}

	/**
	 * Makes the activity manager report exactly one running process, from another package and
	 * marked foreground, so this app's process is not listed in front.
	 */
	private static void anotherAppInFront() {
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
				"com.example.other", 1, new String[] {"com.example.other"});
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
	}

	@Test
	public void screenOffBringsUpTheCalculatorAndClosesTheVault() throws Exception {
		// The empty loop after this drains the application's started-activity queue, so the final
		// assertion sees only what the guard starts.
		ActivityController<SettingActivity> s = settings();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// The screen must read as non-interactive before the stop, because the check that looks at
		// it runs later.
		shadowOf((PowerManager) s.get().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		s.pause().stop();
		awaitGuards();
		assertTrue(s.get().isFinishing());
		assertTrue(vault.get().isFinishing());
		// Besides finishing both vault screens, the guard brings up the calculator as the next
		// intent in the drained queue.
		assertEquals(CalculatorActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ringingClosesTheVault() throws Exception {
		// The vault alone, stopped while the call state reads ringing, has to finish.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((TelephonyManager) main.get().getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		main.pause().stop();
		awaitGuards();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void anotherAppInFrontClosesTheVaultScreensUnlessTheAdminRequestIsOpen() throws Exception {
		ActivityController<SettingActivity> s = settings();
		s.get().findViewById(R.id.rl_uninstall_protection).performClick();
		ActivityController<UninstallProtectionActivity> u = Robolectric.buildActivity(
				UninstallProtectionActivity.class, shadowOf(s.get()).getNextStartedActivity()).setup();

		// the device-admin request is another app's screen: nothing closes meanwhile
		u.get().findViewById(R.id.rlstart).performClick();
		// Confirming the explanation dialog starts the device-admin request for a result, and the
		// idle lets that start go through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		anotherAppInFront();
		u.pause().stop();
		awaitGuards();
		// While that request is pending, a stop with another app in front leaves the screen open.
		assertFalse(u.get().isFinishing());

		// The request is then finished by hand: the screen restarts and gets a cancelled result.
		// It is stopped again with the same foreground process, and this time it closes along with
		// both screens beneath it.
		Intent request = shadowOf(u.get()).getNextStartedActivityForResult().intent;
		u.restart();
		shadowOf(u.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		u.resume().pause().stop();
		awaitGuards();
		assertTrue(u.get().isFinishing());
		assertTrue(s.get().isFinishing());
		assertTrue(vault.get().isFinishing());
	}

	@Test
	public void goingFromOneVaultScreenToAnotherClosesNothing() throws Exception {
		ActivityController<SettingActivity> s = settings();
		// The vault stops first, as it would once settings covers it.
		vault.pause().stop();
		s.get().findViewById(R.id.rl_uninstall_protection).performClick();
		// This follows the platform's order: pause, then build and resume the next screen, then
		// stop. So at each stop another vault screen is already in front.
		s.pause();
		Activity protection = Robolectric.buildActivity(UninstallProtectionActivity.class,
				shadowOf(s.get()).getNextStartedActivity()).setup().get();
		s.stop();
		awaitGuards();
		assertFalse(vault.get().isFinishing());
		assertFalse(s.get().isFinishing());
		assertFalse(protection.isFinishing());
		// Nothing is started either, so the calculator does not come up.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
