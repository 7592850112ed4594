/*
 * Tests the lock background picker. The grid lists images bundled in assets/bg, images saved under
 * files/BackGround and images a local wallpaper server lists. A picture can also be chosen from
 * the gallery and cropped. A chosen background is written to files/lock_bg.jpg, and the tests
 * decode that file and compare its centre pixel. Downloads and list loads run on real threads and
 * deliver to the main looper, so waitFor keeps idling the looper and sleeping until a condition
 * holds. tearDown stops any server a test started.
 */
package calculator.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.calculator.Cadenas.CropBgActivity;
import com.calculator.Cadenas.R;
import com.obrotix.reciever.LoadWallpapers;
import com.obrotix.reciever.onListLoaded;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import customAdapters.BgImageModel;
import secret.applock.lockpattern.LockPatternActivity;
import stubs.media.MediaStoreProvider;
import stubs.wallpapers.WallpaperServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock backgrounds: bundled, saved, remote (from the wallpaper server stand-in) and gallery ones. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {

	/**
	 * The server serves this folder, which is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private WallpaperServer server;
	private File lockBg;
	private int bundled;

	@Before
	public void setUp() throws Exception {
		// The file a chosen background is written to.
		lockBg = new File(app.getFilesDir(), "lock_bg.jpg");
		// Bundled images fill the first grid positions, so this count offsets every other
		// position.
		bundled = app.getAssets().list("bg").length;
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	@Test
	public void remoteWallpaperDownloadsOnFirstTapAndAppliesOnSecond() throws Exception {
		// sky.png is also saved locally, so the grid lists it only once, as a saved image.
		image(new File(folder.getRoot(), "sea.png"), Color.BLUE);
		image(new File(folder.getRoot(), "sky.png"), Color.RED);
		image(new File(app.getFilesDir(), "BackGround/sky.png"), Color.RED);
		server = new WallpaperServer("127.0.0.1", 80, folder.getRoot());
		server.start();

		Activity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
		settings.findViewById(R.id.rl_lock_themes).performClick();
		BackGroundsActivity screen = Robolectric.buildActivity(BackGroundsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		// bundled ones, the saved sky.png, then only sea.png of the server: sky.png is saved already
		waitFor(() -> grid.getAdapter().getCount() == bundled + 2);
		// Positions 0..bundled-1 are bundled, position bundled is the saved sky.png, and position
		// bundled+1 is sea.png from the server.
		int sea = bundled + 1;
		assertEquals("http://www.example-studio.example/wallpapers/sea.png", item(grid, sea).imageUrl);
		assertEquals(new File(app.getFilesDir(), "BackGround/sky.png").getPath(), item(grid, bundled).imageUrl);
		// A visible flDownload overlay marks an item that is not yet downloaded.
		assertEquals(View.GONE, overlay(grid, bundled));
		assertEquals(View.VISIBLE, overlay(grid, sea));

		// The first tap on a remote item only downloads it; lock_bg.jpg is still absent
		// afterwards.
		click(grid, sea);
		waitFor(() -> "Select again to apply background".equals(ShadowToast.getTextOfLatestToast()));
		File downloaded = new File(app.getFilesDir(), "BackGround/sea.png");
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "sea.png").toPath()),
				Files.readAllBytes(downloaded.toPath()));
		assertEquals(View.GONE, overlay(grid, sea));
		assertFalse(lockBg.exists());

		// The second tap applies the downloaded file and the screen finishes.
		click(grid, sea);
		waitFor(screen::isFinishing);
		assertEquals("Applock background changed", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.BLUE, centre(BitmapFactory.decodeFile(lockBg.getPath())));
	}

	@Test
	public void twoDownloadsStartedTogetherEachMarkTheirOwnItem() throws Exception {
		image(new File(folder.getRoot(), "sea.png"), Color.BLUE);
		image(new File(folder.getRoot(), "sky.png"), Color.RED);
		server = new WallpaperServer("127.0.0.1", 80, folder.getRoot());
		server.start();
		BackGroundsActivity screen = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		// There are no saved images here, so both server images follow the bundled ones.
		waitFor(() -> grid.getAdapter().getCount() == bundled + 2);

		// Both taps come before either download finishes; afterwards each item points at its own
		// saved file and each has its overlay hidden.
		click(grid, bundled);
		click(grid, bundled + 1);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(new File(app.getFilesDir(), "BackGround/sea.png").getPath(), item(grid, bundled).imageUrl);
		assertEquals(new File(app.getFilesDir(), "BackGround/sky.png").getPath(), item(grid, bundled + 1).imageUrl);
		assertEquals(View.GONE, overlay(grid, bundled));
		assertEquals(View.GONE, overlay(grid, bundled + 1));
	}

	@Test
	public void aCategoryTheServerDoesNotListReportsTheLoadFailed() throws Exception {
		server = new WallpaperServer("127.0.0.1", 80, folder.getRoot());
		server.start();
		boolean[] failed = {false};
		// Loading starts from the constructor; the server lists nothing for "none", so only
		// loadFailed is expected.
		new LoadWallpapers(app, "none", new onListLoaded() {
			public void gotList(java.util.ArrayList<?> list) {
			}

			public void loadFailed() {
				failed[0] = true;
			}
		});
		waitFor(() -> failed[0]);
	}

	@Test
	public void serverDownKeepsTheLocalListAndABundledOneApplies() throws Exception {
		// No server is started, so the list request is refused.
		BackGroundsActivity screen = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		// Takes 1.5 s of real time, not looper time.
		idleFor(1500); // the refused connection reaches LoadWallpapers' error listener
		assertEquals(bundled, grid.getAdapter().getCount());
		assertFalse(screen.isFinishing());

		// A bundled image applies on the first tap, as it needs no download.
		click(grid, 0);
		waitFor(screen::isFinishing);
		assertEquals("Applock background changed", ShadowToast.getTextOfLatestToast());
		assertTrue(lockBg.length() > 0);
	}

	@Test
	public void galleryPictureIsCroppedIntoTheBackground() throws Exception {
		// Content queries on the "media" authority go to MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
		image(picture, Color.GREEN);
		Uri uri;
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null)) {
			c.moveToFirst();
			// Column 0 of the first row is appended to the images URI as the picture's path
			// segment.
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
		}

		BackGroundsActivity screen = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
		screen.findViewById(R.id.rlBtnGallery).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the picked URI as if the gallery had answered.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		Intent crop = shadowOf(screen).getNextStartedActivity();
		// The screen resolves the URI to the file path and passes it to the cropper as "path".
		assertEquals(picture.getPath(), crop.getStringExtra("path"));
		CropBgActivity cropper = Robolectric.buildActivity(CropBgActivity.class, crop).setup().get();
		// Done writes the crop to lock_bg.jpg and finishes with RESULT_OK.
		cropper.findViewById(R.id.rlDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		assertEquals(Color.GREEN, centre(BitmapFactory.decodeFile(lockBg.getPath())));

		// Once the crop result arrives, the picker shows the toast and closes.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals("Lock Background has been set", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chosenFromTheLockScreenItReturnsAndThePatternScreenReloads() throws Exception {
		image(new File(app.getFilesDir(), "BackGround/night.png"), Color.BLUE);
		Intent lockIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app,
				LockPatternActivity.class).putExtra("isFromLock", true);
		LockPatternActivity lock = Robolectric.buildActivity(LockPatternActivity.class, lockIntent).setup().get();
		lock.findViewById(R.id.rlThemeIcon).performClick();
		Intent theme = shadowOf(lock).getNextStartedActivityForResult().intent;
		BackGroundsActivity screen = Robolectric.buildActivity(BackGroundsActivity.class, theme).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.rlBtnGallery).getVisibility());

		// Position bundled is the saved night.png, which applies at once.
		click((GridView) screen.findViewById(R.id.gridView1), bundled);
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		assertEquals(Color.BLUE, centre(BitmapFactory.decodeFile(lockBg.getPath())));

		// opened before the file was there, the pattern screen showed the default; now it loads the file
		ImageView bg = (ImageView) lock.findViewById(R.id.imageView1);
		// The pattern screen was built before lock_bg.jpg existed, so it still shows the bundled
		// drawable.
		assertEquals(R.drawable.lock_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
		shadowOf(lock).receiveResult(theme, Activity.RESULT_OK, null);
		// After the result it loads the file through Glide off the main thread, so the test waits
		// for a GlideBitmapDrawable.
		waitFor(() -> bg.getDrawable() instanceof GlideBitmapDrawable);
	}

	private static BgImageModel item(GridView grid, int position) {
		return (BgImageModel) grid.getAdapter().getItem(position);
	}

	private static int overlay(GridView grid, int position) {
		// Builds a new row view for the position rather than reading an on-screen child.
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.flDownload).getVisibility();
	}

	private static void click(GridView grid, int position) {
		// A freshly built row view is passed, with the position doubling as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The centre pixel, each channel rounded to 0 or 255 (JPEG shifts colours a little). */
	private static int centre(Bitmap bitmap) {
		// Rounding each channel absorbs JPEG error, e.g. a pixel of (10, 5, 250) becomes (0, 0,
		// 255), pure blue.
		int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.rgb(Color.red(p) > 127 ? 255 : 0, Color.green(p) > 127 ? 255 : 0, Color.blue(p) > 127 ? 255 : 0);
	}

	private static void image(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 40x60 solid-colour bitmap is saved as PNG, which is lossless.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Requests and AsyncTasks run on real threads and deliver on the main looper: idle it until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds; the final assert fails if the condition
		// never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void idleFor(long millis) throws InterruptedException {
		// Loops on the real clock, unlike AppLockTest.idleFor, which advances the looper's clock.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
