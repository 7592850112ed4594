/*
 * Walks the import path from MainActivity's add button through ImportActivity to the picture or
 * video album and item screens, with media files written to external storage and served by the
 * MediaStoreProvider stub under the media authority. Each screen started for a result is followed
 * by checking its class and building it from the recorded intent; back then returns results up the
 * chain, last screen first, until MainActivity moves the chosen files into the vault. The
 * last-modified time given to each media file sets which album and which item come first. Further
 * tests cover an empty device, empty selections, a reused grid cell and a provider with another
 * column order.
 */
package test;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calculator.Cadenas.ImportActivity;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import stubs.media.MediaStoreProvider;
import test.multiImage.ImagesImageModel;
import test.multiImage.NewImageAlbumActivity;
import test.multiImage.NewImagePhotoActivity;
import test.multiVideo.MyGridAdapter;
import test.multiVideo.NewVidePhotoActivity;
import test.multiVideo.NewVideoAlbumActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing pictures and videos into the vault from MainActivity's add button. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * External storage root, where media writes the files the provider lists.
	 */
	File ext;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the main thread; their results come with the next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// media is the authority of MediaStore URIs, so the app's media queries reach the stub.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ext = Environment.getExternalStorageDirectory();
		// The vault folder is a static that each start of the app begins without.
		com.example.albumwisegallary.Utils.TMP_DIRECTORY = null;
	}

	@Test
	public void picturesMoveIntoTheVault() throws Exception {
		// Times are in ms: x.png at 4000000 is newest, so Pictures comes before Camera although
		// Camera holds more.
		File a = media("DCIM/Camera/a.jpg", 1000000L);
		File b = media("DCIM/Camera/b.jpg", 3000000L);
		media("Pictures/x.png", 4000000L);
		MainActivity main = start(MainActivity.class, null);
		ImportActivity imp = clickAndFollow(main, R.id.add_btn, ImportActivity.class);
		NewImageAlbumActivity albums = clickAndFollow(imp, R.id.rlPictures, NewImageAlbumActivity.class);

		ListView list = (ListView) albums.findViewById(R.id.listView);
		// Albums are named after the folder holding their files, giving Camera and Pictures.
		assertEquals(2, list.getCount());
		// The album with the newest picture first.
		assertEquals("Pictures 1 Picture(s)", row(list, 0));
		assertEquals("Camera 2 Picture(s)", row(list, 1));
		NewImagePhotoActivity photos = tapAndFollow(albums, list, 1, NewImagePhotoActivity.class);

		TextView counter = (TextView) photos.findViewById(R.id.tv_selected_count);
		assertEquals("2 Picture(s)", text(photos, R.id.tv_count));
		photos.findViewById(R.id.rlSelectAll).performClick();
		// Select all, deselect all and select all again show the counter following each change.
		assertEquals("2 items(s) selected", counter.getText().toString());
		photos.findViewById(R.id.rlDeselectAll).performClick();
		assertEquals("0 items(s) selected", counter.getText().toString());
		photos.findViewById(R.id.rlSelectAll).performClick();
		photos.findViewById(R.id.rlGetSelected).performClick();
		assertTrue(photos.isFinishing());

		// Results go back from the last screen to the first, so MainActivity gets the paths only
		// at the end.
		back(photos, albums);
		back(albums, imp);
		back(imp, main);
		File vault = new File(main.getFilesDir(), "locker1762");
		// The files are moved, not copied, and the media scanner is told of both old paths.
		assertTrue(new File(vault, "a.jpg").exists() && new File(vault, "b.jpg").exists());
		assertFalse(a.exists() || b.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
				Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())));
		ListView vaultList = (ListView) main.findViewById(R.id.listView1);
		assertEquals(2, vaultList.getCount());
		// The toast comes after a delay, so two seconds of looper time are run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("File Added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videosMoveIntoTheOpenVaultFolder() throws Exception {
		// w.mp4 at 3000000 is the newest video, so Movies comes first; photo.jpg at 4000000 is not
		// a video and orders nothing.
		File v = media("Movies/v.mp4", 2000000L);
		File w = media("Movies/w.mp4", 3000000L);
		media("DCIM/Camera/clip.3gp", 1000000L);
		media("DCIM/Camera/photo.jpg", 4000000L);
		File trip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762/Trip");
		trip.mkdirs();
		// A file of the same name already in the folder stays; the imported one gets a prefix.
		new FileOutputStream(new File(trip, "w.mp4")).close();
		MainActivity main = start(MainActivity.class, null);
		ListView vaultList = (ListView) main.findViewById(R.id.listView1);
		// Trip is the vault's only entry, so row 0 opens it, and it holds one file.
		vaultList.performItemClick(vaultList.getAdapter().getView(0, null, vaultList), 0, 0);
		idle();
		assertEquals(1, vaultList.getCount());
		ImportActivity imp = clickAndFollow(main, R.id.add_btn, ImportActivity.class);
		NewVideoAlbumActivity albums = clickAndFollow(imp, R.id.rlVideos, NewVideoAlbumActivity.class);

		ListView list = (ListView) albums.findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		// The album with the newest video first; pictures count for nothing here.
		assertEquals("Movies 2 Video(s)", row(list, 0));
		assertEquals("Camera 1 Video(s)", row(list, 1));
		NewVidePhotoActivity videos = tapAndFollow(albums, list, 0, NewVidePhotoActivity.class);

		assertEquals("2 Video(s)", text(videos, R.id.tv_count));
		// The newest video comes first in the grid.
		GridView grid = (GridView) videos.findViewById(R.id.gridview);
		// The first cell is w.mp4, newer than v.mp4, so only w is selected and moved.
		grid.getChildAt(0).findViewById(R.id.toggleButton1).performClick();
		assertEquals("1 items(s) selected", text(videos, R.id.tv_selected_count));
		videos.findViewById(R.id.rlGetSelected).performClick();

		back(videos, albums);
		back(albums, imp);
		back(imp, main);
		assertFalse(w.exists());
		assertTrue(v.exists());
		// The open folder now lists two files.
		assertEquals(2, vaultList.getCount());
		File[] inTrip = trip.listFiles();
		assertEquals(2, inTrip.length);
		// The old w.mp4 stays empty; the import gets a number prefix, such as 123_w.mp4, and keeps
		// its bytes.
		assertEquals(0, new File(trip, "w.mp4").length());
		for (File f : inTrip)
			assertTrue(f.getName().equals("w.mp4") || f.getName().matches("\\d+_w\\.mp4") && f.length() > 0);
	}

	@Test
	public void nothingSelectedMovesNothing() throws Exception {
		File a = media("DCIM/Camera/a.jpg", 1000000L);
		File v = media("Movies/v.mp4", 1000000L);
		MainActivity main = start(MainActivity.class, null);
		ImportActivity imp = clickAndFollow(main, R.id.add_btn, ImportActivity.class);

		NewImageAlbumActivity albums = clickAndFollow(imp, R.id.rlPictures, NewImageAlbumActivity.class);
		NewImagePhotoActivity photos = tapAndFollow(albums, (ListView) albums.findViewById(R.id.listView), 0, NewImagePhotoActivity.class);
		// With nothing selected the picture screen warns and stays open.
		photos.findViewById(R.id.rlGetSelected).performClick();
		assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());
		assertFalse(photos.isFinishing());

		NewVideoAlbumActivity videoAlbums = clickAndFollow(imp, R.id.rlVideos, NewVideoAlbumActivity.class);
		NewVidePhotoActivity videos = tapAndFollow(videoAlbums, (ListView) videoAlbums.findViewById(R.id.listView), 0, NewVidePhotoActivity.class);
		videos.findViewById(R.id.rlGetSelected).performClick();
		assertEquals("must select atleast One Video", ShadowToast.getTextOfLatestToast());
		assertFalse(videos.isFinishing());
		assertTrue(a.exists() && v.exists());
	}

	@Test
	public void anEmptyDeviceHasNoAlbums() {
		MainActivity main = start(MainActivity.class, null);
		ImportActivity imp = clickAndFollow(main, R.id.add_btn, ImportActivity.class);
		NewImageAlbumActivity albums = clickAndFollow(imp, R.id.rlPictures, NewImageAlbumActivity.class);
		// The delayed "few moments more" note leaves an empty list's text as it is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("No Images", text(albums, R.id.textView2));
		assertEquals(0, ((ListView) albums.findViewById(R.id.listView)).getCount());
		NewVideoAlbumActivity videoAlbums = clickAndFollow(imp, R.id.rlVideos, NewVideoAlbumActivity.class);
		assertEquals("No Videos", text(videoAlbums, R.id.textView2));
		assertEquals(0, ((ListView) videoAlbums.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void selectionButtonsBeforeTheGridIsFilledDoNotCrash() {
		// An album without videos never gets a grid adapter.
		NewVidePhotoActivity videos = start(NewVidePhotoActivity.class, new Intent().putExtra("albumName", "Movies"));
		videos.findViewById(R.id.rlSelectAll).performClick();
		videos.findViewById(R.id.rlDeselectAll).performClick();
		videos.findViewById(R.id.rlGetSelected).performClick();
		assertEquals("must select atleast One Video", ShadowToast.getTextOfLatestToast());
		assertFalse(videos.isFinishing());
		// The pictures are still loading when the button is tapped.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		NewImagePhotoActivity photos = start(NewImagePhotoActivity.class, new Intent().putExtra("albumName", "Camera"));
		photos.findViewById(R.id.rlGetSelected).performClick();
		assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());
		assertFalse(photos.isFinishing());
	}

	@Test
	public void aRecycledCellLosesTheBorderOfItsLastItem() {
		// The first item's last flag is true and shows iv_mask; reusing that cell for the second,
		// whose flag is false, must hide it.
		MyGridAdapter adapter = new MyGridAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				new ImagesImageModel("/v.mp4", true, "v.mp4", true), new ImagesImageModel("/w.mp4", true, "w.mp4", false)));
		View cell = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_mask).getVisibility());
		adapter.getView(1, cell, null);
		assertEquals(View.GONE, cell.findViewById(R.id.iv_mask).getVisibility());
	}

	@Test
	public void videoPathsComeFromTheDataColumnInAnyColumnOrder() throws Exception {
		// Registered under the same authority after setUp's stub, for this test only.
		Robolectric.setupContentProvider(OtherColumnOrder.class, "media");
		File v = media("Movies/v.mp4", 2000000L);
		NewVidePhotoActivity videos = start(NewVidePhotoActivity.class, new Intent().putExtra("albumName", "Movies"));
		videos.findViewById(R.id.rlSelectAll).performClick();
		videos.findViewById(R.id.rlGetSelected).performClick();
		assertEquals(Arrays.asList(v.getAbsolutePath()), shadowOf(videos).getResultIntent().getStringArrayListExtra("paths"));
	}

	/** A media provider that, as on some devices, gives the columns of a query without projection in another order. */
	public static class OtherColumnOrder extends MediaStoreProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With no projection the full column list is passed, with _data fourth, so the app
			// must find the path column by name.
			return super.query(uri, projection != null ? projection : new String[] { "_id", "title", "_display_name", "_data",
					"_size", "mime_type", "date_added", "date_modified", "datetaken", "bucket_id", "bucket_display_name" },
					selection, args, order);
		}
	}

	/**
	 * Writes the path as the file's bytes and sets its last-modified time in ms, which orders
	 * albums and items.
	 */
	private File media(String path, long time) throws Exception {
		File f = new File(ext, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(path.getBytes());
		out.close();
		f.setLastModified(time);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null intent is allowed, for a screen started without extras.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static <T extends Activity> T clickAndFollow(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return follow(from, type);
	}

	private static <T extends Activity> T tapAndFollow(Activity from, AdapterView<?> list, int position, Class<T> type) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return follow(from, type);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// The class is checked first, so a wrong screen fails here rather than later.
		Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/** Hands a finished screen's result to the screen that started it. */
	private static void back(Activity done, Activity caller) {
		// The finished screen's own intent is the one the caller started, which lets receiveResult
		// match the request.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	private static String row(ListView list, int position) {
		// The row is built fresh from the adapter, so it can be read without layout.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textView1)).getText() + " "
				+ ((TextView) row.findViewById(R.id.textView2)).getText();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
