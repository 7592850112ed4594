/*
 * Smoke tests for start-up: what the calculator starts on a fresh install, and every activity the
 * package declares opened in turn with one shared set of extras.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherAsksForTheFirstPassword() {
		// A fresh Robolectric app has no saved password, so the calculator's first started intent
		// goes to StartSetPasswordActivity.
		Activity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		Intent next = shadowOf(calculator).getNextStartedActivity();
		assertEquals(StartSetPasswordActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void everyDeclaredScreenOpens() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// An empty file, created so that the path extras below name a file that exists.
		File note = new File(app.getFilesDir(), "note.txt");
		new FileOutputStream(note).close();
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Keeps a lookup that returns only a few entries from letting the loop pass while checking
		// almost nothing.
		assertTrue(activities.length > 20);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent()
					.putExtra("albumName", "Camera")
					.putExtra("filePath", note.getPath())
					.putExtra("path", note.getPath())
					.putExtra("videoPath", note.getPath())
					.putExtra("packName", "com.example.app");
			// asSubclass throws ClassCastException if a declared entry is not an Activity, which
			// fails the test on that class.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// The message names the activity, so a failure points to the screen that ended up
			// destroyed during setup.
			assertTrue(info.name, !activity.isDestroyed());
		}
	}
}
