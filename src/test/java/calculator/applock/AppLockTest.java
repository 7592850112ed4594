/*
 * Robolectric tests cover the app lock's first use and its app list, and the static helpers here
 * are imported by the other lock tests. The helpers drive the app through shadows. They run
 * AsyncTasks inline, idle the main looper, start activities and hand their results back to the
 * caller, draw patterns with touch events, and register fake packages and activities with the
 * shadow package manager. reset must run before each test because the app keeps static state
 * (MainActivity.main and the services' locked lists) that would otherwise carry over from an
 * earlier test in the same JVM.
 */
package calculator.applock;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.*;

import calculator.newapplist.AppListElement;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;
import lockpattern.utils.AlpSettings;
import secret.applock.lockpattern.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App lock jobs 1 and 2 (first use, the app list); helpers of the lock tests. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	/**
	 * Cells are numbered 0..8 row by row, so this is the top row and then the middle of the right
	 * column: four dots, the fewest the create screen accepts in the first-use test.
	 */
	static final int[] PATTERN = {0, 1, 2, 5};

	@Before
	public void setUp() {
		reset();
	}

	static void reset() {
		// AsyncTask bodies run directly on the calling thread, so background loads finish before
		// the call that started them returns; the database test swaps in a queue instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity.main = null;
		MyAppLockService.locked_list = null;
		WindowChangeDetectingService.locked_list = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Saves PATTERN as the pattern screen's create step does. */
	static void savePattern() {
		List<LockPatternView.Cell> cells = new ArrayList<>();
		for (int c : PATTERN)
			cells.add(new LockPatternView.Cell(c / 3, c % 3));
		// The SHA-1 of the cells is stored through AlpSettings, so a later compare screen accepts
		// PATTERN without going through the create screen.
		AlpSettings.Security.setPattern(app(), LockPatternUtils.patternToSha1(cells).toCharArray());
	}

	/** Drags a finger over the cells (0..8, row by row), lifting it at the end if lift. */
	static void draw(Activity lock, boolean lift, int... cells) {
		LockPatternView v = lock.findViewById(R.id.alp_42447968_view_lock_pattern);
		// Each finger position is the centre of a cell inside the padding; for a 300 px wide view
		// with no padding, w is 100 and cell 5 lands at x = (2 + 0.5) * 100 = 250, y = 1.5 * h.
		float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
		float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = v.getPaddingLeft() + (cells[i] % 3 + 0.5f) * w;
			y = v.getPaddingTop() + (cells[i] / 3 + 0.5f) * h;
			// The first cell sends ACTION_DOWN and later ones ACTION_MOVE, all with one timestamp.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Without the final ACTION_UP the drag stays in progress, which the stealth test needs in
		// order to inspect the path still being drawn.
		if (lift)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Runs posted work so the info text and buttons reflect the finished drag.
		idle();
	}

	static void draw(Activity lock, int... cells) {
		draw(lock, true, cells);
	}

	static <T extends Activity> T start(Class<T> type, Intent it) {
		return Robolectric.buildActivity(type, it).setup().get();
	}

	static void giveBack(Activity caller, Activity screen) {
		// Hands the screen's recorded result code and data to the caller's onActivityResult, keyed
		// by the intent the caller started it with; the screen must already have set its result.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	static Intent forResult(Activity caller) {
		// Takes the oldest for-result start still queued on the caller, so each call returns a
		// later one.
		return shadowOf(caller).getNextStartedActivityForResult().intent;
	}

	static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String info(Activity lock) {
		return text(lock, R.id.alp_42447968_textview_info);
	}

	static Button confirm(Activity lock) {
		return lock.findViewById(R.id.alp_42447968_button_confirm);
	}

	static void click(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
	}

	/** Installs a package with a launcher activity "<pack>.Main". */
	static void install(String pack, String label) {
		// A PackageInfo alone would not show up in launcher queries, so a "<pack>.Main" activity
		// with MAIN/LAUNCHER filters is added too.
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pack;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
		addActivity(new ComponentName(pack, pack + ".Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
	}

	static void lockedAlpha() {
		install("com.alpha", "Alpha");
		// State 1 puts com.alpha among the packages getApsHasStateTrue returns, as the settings
		// tests check.
		new DBHelper(app()).updateApp("com.alpha", 1);
	}

	static void addActivity(ComponentName cn, String action, String... categories) {
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(action);
		for (String c : categories)
			f.addCategory(c);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/** The lock service (a home screen exists); the test ticks its timer (front). */
	static MyAppLockService service() {
		// A HOME/DEFAULT activity is registered before the service is created, as the doc comment
		// requires.
		addActivity(new ComponentName("com.home", "com.home.Launcher"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		MyAppLockService s = Robolectric.buildService(MyAppLockService.class).create().get();
		s.t.cancel();
		return s;
	}

	/** The package comes to the front and the timer ticks; returns the screen opened. */
	static Intent front(MyAppLockService s, String pack) {
		UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Application.USAGE_STATS_SERVICE);
		// The event is stamped 100 ms in the past so it lies before the current time when the
		// service queries usage events.
		shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pack)
				.setTimeStamp(System.currentTimeMillis() - 100).setEventType(1).build());
		s.tt.run();
		idle();
		// Null if the service opened no screen.
		return next();
	}

	static boolean started(Class<?> service) {
		// Matches any recorded start of the service class by name; clearStartedServices resets
		// what it sees.
		return shadowOf(app()).getAllStartedServices().stream().anyMatch(it -> it.getComponent().getClassName().equals(service.getName()));
	}

	@Test
	public void firstUseFromTheVaultAsksForAPatternOrClosesTheList() {
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.btn_applock);
		Intent open = shadowOf(main).getNextStartedActivity();
		ListApplicationActivity list = start(ListApplicationActivity.class, open);
		// On first use the list asks for a pattern, and the lock screen is built from the intent
		// it started for result.
		Activity lock = start(LockPatternActivity.class, forResult(list));
		click(lock, R.id.alp_42447968_button_cancel);
		giveBack(list, lock);
		assertEquals("Must Create a pattern for your app lock", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());

		// The same opening intent builds a fresh list, since the first one finished.
		list = start(ListApplicationActivity.class, open);
		lock = start(LockPatternActivity.class, forResult(list));
		// Three dots are rejected, and the following full pattern is recorded.
		draw(lock, 0, 1, 2);
		assertEquals("Connect at least 4 dots. Try again.", info(lock));
		draw(lock, PATTERN);
		assertEquals("Pattern recorded", info(lock));
		confirm(lock).performClick();
		// A different four-dot pattern in the confirm step keeps the confirm button disabled.
		draw(lock, 0, 3, 6, 7);
		assertEquals("Draw pattern again to confirm", info(lock));
		assertFalse(confirm(lock).isEnabled());
		draw(lock, PATTERN);
		assertEquals("Your new unlock pattern", info(lock));
		confirm(lock).performClick();
		giveBack(list, lock);
		assertFalse(list.isFinishing());
		// The default is true, so a false read proves the value was written.
		assertFalse(prefs().getBoolean("passSet", true));
		assertTrue(prefs().getBoolean("isPattern", false));
	}

	private static ActivityController<ListApplicationActivity> openList() {
		// With passSet false, as after the first-use flow, the list does not ask for a pattern.
		prefs().edit().putBoolean("passSet", false).commit();
		ActivityController<ListApplicationActivity> c = Robolectric.buildActivity(ListApplicationActivity.class).setup();
		idle();
		return c;
	}

	private static void waitsForTheDatabase(Thread t) {
		// Spins until the thread's stack text shows a beginTransaction frame, that is, until it is
		// inside a database transaction call; there is no time limit.
		while (!Arrays.toString(t.getStackTrace()).contains("beginTransaction"))
			Thread.yield();
	}

	@Test
	public void tappingRowsLocksAppsAndLeavingStartsTheService() throws Exception {
		install("com.zeta", "zeta");
		install("com.alpha", "Alpha");
		// As on a device, the apps load on their own thread while onCreate writes. Another connection
		// holds the new database until both wait on it, so both find it at version 0.
		Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
		// From here AsyncTasks are only queued; the loader thread later polls the first one, the
		// list's app load, and runs it off the main thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Thread main = Thread.currentThread(), loader = new Thread(() -> tasks.poll().run());
		CountDownLatch held = new CountDownLatch(1);
		// This helper thread takes a non-exclusive transaction on the app's database. It waits
		// until the main thread and then the loader are both stuck in beginTransaction, and only
		// then ends the transaction, so both meet the database before either has created it.
		new Thread(() -> {
			SQLiteDatabase db = app().openOrCreateDatabase("applock.db", 0, null);
			db.beginTransactionNonExclusive();
			held.countDown();
			waitsForTheDatabase(main);
			loader.start();
			waitsForTheDatabase(loader);
			db.endTransaction();
			db.close();
		}).start();
		// The hold must be in place before openList, or onCreate would reach the database first.
		held.await();
		ActivityController<ListApplicationActivity> c = openList();
		loader.join();
		// The loader's result is posted to the main looper and reaches the adapter only on this
		// idle.
		idle();
		ListView lv = c.get().findViewById(R.id.listView1);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			labels.add(((AppListElement) lv.getAdapter().getItem(i)).label);
		// Four fixed rows come first, then the installed apps ordered by label rather than by
		// install order ("zeta" was installed first).
		assertEquals(Arrays.asList("Connections", "Wi-Fi", "Bluetooth", "Apps", "Alpha", "zeta"), labels);

		// Wi-Fi is tapped once, Bluetooth twice (locked then unlocked) and Alpha once, leaving
		// com.alpha and com.wifi locked, wifiLock true and btLock false.
		for (int position : new int[]{1, 2, 2, 4})
			shadowOf(lv).performItemClick(position);
		ImageView icon = lv.getChildAt(4).findViewById(R.id.applist_item_image);
		assertEquals(R.drawable.app_lock, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(new HashSet<>(Arrays.asList("com.alpha", "com.wifi")), new HashSet<>(new DBHelper(app()).getApsHasStateTrue()));
		assertTrue(prefs().getBoolean("wifiLock", false));
		assertFalse(prefs().getBoolean("btLock", true));

		// Pausing with apps locked starts the service, and ACTION_UPDATE is the first broadcast
		// sent.
		c.pause();
		assertTrue(started(MyAppLockService.class));
		assertEquals(Utils.ACTION_UPDATE, shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void leavingTheListStopsTheServiceUnlessSomethingIsLockedAndNotFrozen() {
		install("com.alpha", "Alpha");
		ActivityController<ListApplicationActivity> c = openList();
		ListView lv = c.get().findViewById(R.id.listView1);
		// Alpha is locked first; isFrozen is set only afterwards, so only the pause sees it.
		shadowOf(lv).performItemClick(4);
		prefs().edit().putBoolean("isFrozen", true).commit();
		c.pause();
		// While frozen, pausing sends nothing.
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

		prefs().edit().putBoolean("isFrozen", false).putBoolean("isAccess", true).commit();
		// The activity must be resumed before it can be paused again.
		c.resume().pause();
		// With isAccess true the list broadcasts ACTION_STOP_SELF and does not start the polling
		// service.
		assertEquals(Utils.ACTION_STOP_SELF, shadowOf(app()).getBroadcastIntents().get(0).getAction());
		assertFalse(started(MyAppLockService.class));

		prefs().edit().putBoolean("isAccess", false).commit();
		MyAppLockService s = service();
		c.resume();
		// A second tap unlocks Alpha, so nothing is locked when the list pauses.
		shadowOf(lv).performItemClick(4);
		c.pause();
		// Lets the stop broadcast reach the running service.
		idle();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void withoutUsageAccessTheDialogLeadsToItsSettings() {
		addActivity(new ComponentName("com.android.settings", "com.android.settings.UsageAccess"),
				Settings.ACTION_USAGE_ACCESS_SETTINGS, Intent.CATEGORY_DEFAULT);
		AppOpsManager ops = (AppOpsManager) app().getSystemService(Application.APP_OPS_SERVICE);
		// MODE_IGNORED for the usage-stats op denies this app usage access.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
		ListApplicationActivity list = openList().get();
		// The looper's clock is moved two seconds on before the dialog is looked up.
		idleFor(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permission Needed", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts the usage-access settings for result, which resolves through
		// the activity registered above.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, forResult(list).getAction());
	}
}
