/*
 * Tests the fake crash cover and the intruder photos end to end with Robolectric activities and
 * shadows. Tests that need a lock get it from lockOpenedByService, which installs a launcher and a
 * Chat package, stores Chat through DBHelper, adds a foreground usage event and lets a real
 * MyAppLockService start the pattern screen. Gestures are built as MotionEvents: swipe drags
 * across a button, and touch hits the centre of one cell of the 3 by 3 lock grid. Photos and the
 * service's timer finish off the main thread, so waitFor alternates idling the main looper with
 * short sleeps until a condition holds. The default preferences carry the settings between steps.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import calculator.applock.DBHelper;
import customAdapters.SelfieModel;
import calculator.applock.MyAppLockService;
import secret.applock.lockpattern.LockPatternActivity;
import secret.applock.lockpattern.LockPatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fake crash cover over a lock, and the intruder photos taken on wrong patterns. */
@RunWith(RobolectricTestRunner.class)
public class CoverIntruderTest {

	/**
	 * The package that gets locked; its label "Chat" shows up in the crash text and in the photo
	 * rows.
	 */
	private static final String CHAT = "com.example.chat";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void fakeCoverIsSetBySwipingTheTrialAndTurnedOffByTheFirstRow() {
		// Clicking the second row starts CoverTrialActivity for a result, and the cover is set
		// only if that trial is completed.
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		cover.findViewById(R.id.flIcon1).performClick();
		Intent trialIntent = shadowOf(cover).getNextStartedActivityForResult().intent;
		CoverTrialActivity trial = Robolectric.buildActivity(CoverTrialActivity.class, trialIntent).setup().get();
		Button button = (Button) trial.findViewById(R.id.button1);
		button.performClick();
		assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
		swipe(button, 0.3f); // less than 45% of the button
		assertFalse(trial.isFinishing());
		// A swipe across the full width completes the trial, which then finishes.
		swipe(button, 1);
		assertTrue(trial.isFinishing());
		// Robolectric does not route the trial's result back by itself, so receiveResult hands its
		// code to the cover, which then stores isFakeCover and shows the second tick.
		shadowOf(cover).receiveResult(trialIntent, shadowOf(trial).getResultCode(), null);
		assertEquals("Fake Cover has been set", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("isFakeCover", false));
		assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());

		// leaving the trial with Back sets nothing
		cover.findViewById(R.id.flIcon1).performClick();
		trial = Robolectric.buildActivity(CoverTrialActivity.class, trialIntent).setup().get();
		// Back ends the trial without the swipe; the result it leaves makes the cover ask again
		// instead of setting anything.
		trial.onBackPressed();
		shadowOf(cover).receiveResult(trialIntent, shadowOf(trial).getResultCode(), null);
		assertEquals("Please complete action to apply cover.", ShadowToast.getTextOfLatestToast());

		// The first row turns the cover off: isFakeCover is read with a default of true, so it
		// must be stored as false, and the tick moves to row 0.
		cover.findViewById(R.id.flIcon0).performClick();
		assertFalse(prefs.getBoolean("isFakeCover", true));
		assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick0).getVisibility());
		assertEquals(View.GONE, cover.findViewById(R.id.ivTick1).getVisibility());
	}

	@Test
	public void withTheCoverOnTheServicesLockLooksCrashedUntilSwiped() throws Exception {
		// The cover must be on before the service starts the lock, so the pattern screen opens as
		// the crash box.
		prefs.edit().putBoolean("isFakeCover", true).commit();
		Intent lockIntent = lockOpenedByService();

		LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, lockIntent).setup().get();
		// Runs the work the lock posted while starting, before its views are read.
		idle();
		Button button = (Button) lock.findViewById(R.id.button1);
		// The crash box is the button's grandparent; a full swipe hides it and leaves the pattern
		// screen open.
		View box = (View) button.getParent().getParent();
		assertEquals("Unfortunately, Chat has stopped",
				((TextView) lock.findViewById(R.id.textView1)).getText().toString());
		button.performClick();
		assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
		// A 30% swipe is too short and the box stays visible.
		swipe(button, 0.3f);
		assertEquals(View.VISIBLE, box.getVisibility());
		swipe(button, 1);
		assertEquals(View.GONE, box.getVisibility());
		assertFalse(lock.isFinishing());

		// once the hint was given, a tap on the box leaves for the home screen
		lock = Robolectric.buildActivity(LockPatternActivity.class, lockIntent).setup().get();
		// On the new screen the first tap on the box sends the user home and finishes the lock.
		lock.findViewById(R.id.button1).performClick();
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void theChosenWrongTryTakesAPhotoThatTheVaultShowsAsNew() throws Exception {
		// A camera has to exist for the lock to open a preview at all.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		IntruderSettingActivity settings = Robolectric.buildActivity(IntruderSettingActivity.class).setup().get();
		settings.findViewById(R.id.rlTryCount).performClick();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		int tries = choices.getListView().getCount(); // the highest count offered
		// Choosing the last of n items stores n as tryCount, so n - 1 wrong draws take no photo
		// and the n-th one does.
		shadowOf(choices.getListView()).performItemClick(tries - 1);
		assertEquals(tries, prefs.getInt("tryCount", 1));

		LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, lockOpenedByService())
				.setup().get();
		// Below the chosen count no preview view has been added.
		for (int i = 1; i < tries; i++)
			drawWrongPattern(lock);
		assertNull(lock.findViewById(R.id.flMain));
		drawWrongPattern(lock);
		assertTrue(lock.findViewById(R.id.flMain) != null); // the camera preview
		// One second of looper time lets the preview start the camera, which then asks for
		// autofocus.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Camera camera = camera(lock);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// Reporting focus success makes the lock take the picture; saving it finishes off the main
		// thread, so the test polls for the isNew flag.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		waitFor(() -> prefs.getBoolean("isNew", false));

		// Exactly one file lands in selfieVault under the files directory, and the first row in
		// DbIntruderData holds its path and the app name.
		File[] photos = new File(app.getFilesDir(), "selfieVault").listFiles();
		SelfieModel row = new DbIntruderData(app).getAllPath().get(0);
		assertEquals(1, photos.length);
		assertEquals(photos[0].getPath(), row.getPath());
		assertEquals("Chat", row.getAppName());

		// With isNew set, opening the vault goes straight on to AppIntruderActivity.
		Activity vault = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intruder = shadowOf(vault).getNextStartedActivity();
		assertEquals(AppIntruderActivity.class.getName(), intruder.getComponent().getClassName());
		AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class, intruder).setup().get();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerview);
		assertEquals(2, rows.getAdapter().getItemCount()); // the "new" header and the photo
		assertEquals("Tried to open Chat", text(rows, 1, R.id.tvAppName));
		// Showing the list clears isNew again.
		assertFalse(prefs.getBoolean("isNew", true));
	}

	@Test
	public void photosAreListedNewestFirstAndDeletedToTheDemoText() throws Exception {
		// Two empty photo files with their rows; the list must show the one with the later time
		// first.
		DbIntruderData db = new DbIntruderData(app);
		File older = photo("2024-01-01 10_00_00.jpg"), newer = photo("2024-01-02 10_00_00.jpg");
		db.insertPath(older.getPath(), "2024-01-01 10_00_00", "Chat");
		db.insertPath(newer.getPath(), "2024-01-02 10_00_00", "Mail");
		// isNew adds the header row at position 0, so two photos make three rows.
		prefs.edit().putBoolean("isNew", true).commit();

		AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerview);
		View demo = list.findViewById(R.id.llDemo);
		assertEquals(View.GONE, demo.getVisibility());
		assertEquals(3, rows.getAdapter().getItemCount());
		assertEquals("Tried to open Mail", text(rows, 1, R.id.tvAppName));
		// The stored time's underscores are shown as colons.
		assertEquals("2024-01-02 10:00:00", text(rows, 1, R.id.tvTime));
		assertEquals("Tried to open Chat", text(rows, 2, R.id.tvAppName));

		// Deleting row 1 removes the newer file and its row, and the older photo moves up to row
		// 1.
		row(rows, 1).findViewById(R.id.rlDelete).performClick();
		idle();
		assertFalse(newer.exists());
		assertEquals(1, db.getAllPath().size());
		assertEquals("Tried to open Chat", text(rows, 1, R.id.tvAppName));

		row(rows, 1).findViewById(R.id.rlDelete).performClick();
		idle();
		assertFalse(older.exists());
		assertTrue(db.getAllPath().isEmpty());
		assertEquals(0, rows.getAdapter().getItemCount()); // the header goes too
		// With no photos left, the demo text replaces the list.
		assertEquals(View.VISIBLE, demo.getVisibility());
	}

	@Test
	public void settingsFromTheMenuAreSavedAndNoPhotoIsTakenWithItOff() throws Exception {
		AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
		// The menu's settings item starts IntruderSettingActivity; its intent is reused to open
		// the screen a second time.
		shadowOf(list).clickMenuItem(R.id.action_settings);
		Intent settingsIntent = shadowOf(list).getNextStartedActivity();
		IntruderSettingActivity settings = Robolectric.buildActivity(IntruderSettingActivity.class, settingsIntent)
				.setup().get();
		// One click each stores isSelfie and isMute as false; both are read with a default of
		// true, so the keys must exist.
		settings.findViewById(R.id.rlSelfie).performClick();
		settings.findViewById(R.id.rlShutter).performClick();
		assertFalse(prefs.getBoolean("isSelfie", true));
		assertFalse(prefs.getBoolean("isMute", true));
		// A fresh screen reads the saved value, so the selfie switch shows unchecked.
		settings = Robolectric.buildActivity(IntruderSettingActivity.class, settingsIntent).setup().get();
		assertFalse(((android.widget.CompoundButton) settings.findViewById(R.id.selfie_btn)).isChecked());

		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, lockOpenedByService())
				.setup().get();
		// With selfies off, a wrong draw adds no preview, opens no camera and creates no vault
		// folder.
		drawWrongPattern(lock);
		assertNull(lock.findViewById(R.id.flMain));
		assertNull(camera(lock));
		assertFalse(new File(app.getFilesDir(), "selfieVault").exists());
	}

	/**
	 * Locks Chat and lets MyAppLockService see it come to the front (pattern lock chosen): returns
	 * the pattern screen intent the service starts.
	 */
	private Intent lockOpenedByService() throws Exception {
		// A HOME activity for the package manager to resolve, plus the Chat package whose label
		// the lock and the photo rows show.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.launcher";
		launcher.activityInfo.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		PackageInfo chat = new PackageInfo();
		chat.packageName = CHAT;
		chat.applicationInfo = new ApplicationInfo();
		chat.applicationInfo.packageName = CHAT;
		chat.applicationInfo.nonLocalizedLabel = "Chat";
		shadowOf(app.getPackageManager()).installPackage(chat);
		new DBHelper(app).updateApp(CHAT, 1);
		prefs.edit().putBoolean("isPattern", true).commit();
		// The usage event is stamped with the current time so the service sees Chat moving to the
		// front.
		shadowOf(app.getSystemService(UsageStatsManager.class))
				.addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);

		// Only created; its timer starts the lock from another thread, so waitFor polls, and
		// destroy runs in finally even when waitFor fails.
		ServiceController<MyAppLockService> service = Robolectric.buildService(MyAppLockService.class).create();
		try {
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		} finally {
			service.destroy();
		}
		// Takes the intent the service started, which the caller then builds the pattern screen
		// from.
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
		return lock;
	}

	/** Draws the top row and down one: no pattern is saved, so it is wrong. */
	private void drawWrongPattern(LockPatternActivity lock) throws InterruptedException {
		LockPatternView view = (LockPatternView) lock.findViewById(R.id.alp_42447968_view_lock_pattern);
		TextView info = (TextView) lock.findViewById(R.id.alp_42447968_textview_info);
		// Cells as (row, column): along the top row left to right, then one down in the right
		// column; the first is a press and the rest are moves.
		int[][] cells = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 } };
		for (int i = 0; i < cells.length; i++)
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[i][0], cells[i][1]);
		// Lifting on the last cell ends the pattern and starts the check.
		touch(view, MotionEvent.ACTION_UP, 1, 2);
		String tryAgain = app.getString(R.string.alp_42447968_msg_try_again);
		// The check finishes off the main thread, so the test waits for the info text to show the
		// try-again message.
		waitFor(() -> tryAgain.equals(info.getText().toString()));
	}

	private static void touch(LockPatternView view, int action, int row, int column) {
		// Each cell is a third of the inner size; for a width of 300 with no padding w is 100, and
		// column 2 is hit at x = 250.
		float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
		float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
		MotionEvent event = MotionEvent.obtain(0, 0, action, view.getPaddingLeft() + (column + 0.5f) * w,
				view.getPaddingTop() + (row + 0.5f) * h, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger dragged from the left end of the button across the given part of its width. */
	private static void swipe(Button button, float part) {
		// Runs posted layout first, so the button already has its size.
		idle();
		float y = button.getHeight() / 2f;
		// Down one pixel in from the left, up at 1 + part * (width - 2): for a width of 202, part
		// 0.3 ends at x = 61 and part 1 at x = 201.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0);
		MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1 + part * (button.getWidth() - 2), y, 0);
		button.dispatchTouchEvent(down);
		button.dispatchTouchEvent(up);
	}

	private static Camera camera(LockPatternActivity lock) throws Exception {
		// Reads the lock's private camera field by reflection; it holds null when no preview was
		// opened.
		Field field = LockPatternActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(lock);
	}

	private File photo(String name) throws Exception {
		// An empty file in selfieVault; createNewFile must return true, so no file of that name
		// may exist yet.
		File file = new File(app.getFilesDir(), "selfieVault/" + name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	private static View row(RecyclerView rows, int position) {
		// Lays the list out first; a row with no view gives a null holder here.
		idle();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The text a row shows (bound anew: rows below the screen have no view). */
	@SuppressWarnings("unchecked")
	private static String text(RecyclerView rows, int position, int id) {
		RecyclerView.Adapter adapter = rows.getAdapter();
		// A fresh holder is created and bound for the position, so rows never laid out on screen
		// can be read too.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AsyncTasks and the service's timer run on real threads: idle the main looper until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of idling plus a 20 ms sleep, about ten seconds, before the final
		// assert fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
