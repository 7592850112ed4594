/*
 * Drives the vault screens through Robolectric: each test writes files under filesDir/locker1762
 * with make, builds MainActivity, and acts through list rows, popups, dialogs and the screens
 * MainActivity starts for a result. A started screen is built by hand from the recorded intent,
 * and its result is passed back by hand with receiveResult on the intent kept in sent. The main
 * looper is paused, so helpers call idle or later to let posted work, delayed changes and toasts
 * happen, while AsyncTask background work runs at once through the overridden executor. Before
 * each test, statics in Utils are cleared and a preference is stored.
 */
package com.calculator.Cadenas;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.example.albumwisegallary.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vault screen (MainActivity over filesDir/locker1762) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * vault is the folder MainActivity lists; out is the external storage root, where restores,
	 * exports and share copies are looked for.
	 */
	File vault, out;
	/**
	 * Intent of the last screen opened by next, needed later to return that screen's result.
	 */
	Intent sent;
	/**
	 * Controller of the last viewer, kept so a test can destroy it and check the slideshow stops.
	 */
	ActivityController<ViewImageActivity> shown;

	@Before
	public void setUp() {
		// AsyncTasks do their background part at once; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These statics outlive one test in the same JVM; clearing them makes the app work them
		// out again for this test's filesDir.
		Utils.TMP_DIRECTORY = null;
		Utils.appDirPath = null;
		Utils.fileDirs = null;
		// commit writes synchronously, so the value is in place before the first activity is
		// built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showHinttNew", false).commit();
		vault = new File(app.getFilesDir(), "locker1762");
		vault.mkdirs();
		out = Environment.getExternalStorageDirectory();
	}

	@Test
	public void browseListsFoldersFirstOpensAFolderGoesBackAndExitsOnADoubleBack() throws Exception {
		// A trailing slash makes an empty folder; Trip/beach.jpg makes folder Trip holding one
		// file.
		make("Trip/beach.jpg", "a.jpg", "memo.txt", "Empty/");
		MainActivity main = open();
		// After setup the screen is laid out, so layout edges show that both buttons lie below the
		// header.
		int headerBottom = main.findViewById(R.id.header).getBottom();
		assertTrue(main.findViewById(R.id.rl_addBtn).getTop() > headerBottom);
		assertTrue(main.findViewById(R.id.btn_applock).getTop() > headerBottom);
		List<String> names = names(main);
		// Folders come before files; the order inside each group is not checked, hence the sets.
		assertEquals(set("Trip", "Empty"), new HashSet<>(names.subList(0, 2)));
		assertEquals(set("a.jpg", "memo.txt"), new HashSet<>(names.subList(2, 4)));

		tap(main, "Trip");
		assertEquals(Arrays.asList("beach.jpg"), names(main));
		main.onBackPressed();
		// later moves the paused looper's clock so delayed work from the back press runs before
		// the list is read again.
		later(500);
		assertEquals(names, names(main));

		// An empty folder shows the add-files hint instead of rows.
		tap(main, "Empty");
		TextView hint = main.findViewById(R.id.textView2);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(main.getString(R.string.add_files_string), hint.getText().toString());
		main.onBackPressed();
		later(500);

		// At the top level a press arms the double back; 2.1 s lets it lapse, so the next press
		// only warns again, and a press 1.5 s after that is still inside the window and leaves for
		// CalculatorActivity.
		main.onBackPressed();
		later(2100);
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals("back twice to exit", toast());
		assertFalse(main.isFinishing());
		later(1500);
		main.onBackPressed();
		assertEquals(CalculatorActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void gridAndSortChoicesReorderAndAreKeptAfterARestart() throws Exception {
		make("a.jpg", "b.jpg", "c.txt", "Dir/");
		MainActivity main = open();
		// subList(1, 4) skips Dir, listed first as a folder, leaving the three files.
		List<String> files = names(main).subList(1, 4);
		press(main, R.id.grid_style);
		assertEquals(View.VISIBLE, main.findViewById(R.id.gridView1).getVisibility());

		press(main, R.id.rlSort);
		popup().findViewById(R.id.radioNew).performClick();
		// radioNew is expected to give the three files in the reverse of their first order.
		Collections.reverse(files);
		assertEquals(files, names(main).subList(1, 4));
		press(main, R.id.rlSort);
		// radioFiles puts files ahead of folders, so Dir moves from first to fourth place.
		popup().findViewById(R.id.radioFiles).performClick();
		assertEquals("Dir", names(main).get(3));

		// A second MainActivity reads the stored choices, so its grid and order match the first.
		MainActivity again = open();
		assertEquals(View.VISIBLE, again.findViewById(R.id.gridView1).getVisibility());
		assertEquals(names(main), names(again));
	}

	@Test
	public void newNoteIsSavedUnderItsFirstEightCharactersAndListed() throws Exception {
		MainActivity main = open();
		press(main, R.id.add_btn);
		ImportActivity imp = next(main, ImportActivity.class);
		// The next call to next overwrites sent, so the intent to ImportActivity is kept apart for
		// its receiveResult.
		Intent toImport = sent;
		press(imp, R.id.rlNote);
		ViewNoteActivity note = next(imp, ViewNoteActivity.class);
		((EditText) note.findViewById(R.id.etText)).setText("Shopping list");
		press(note, R.id.rlBtnSave);
		assertTrue(note.isFinishing());

		// Results go back by hand along the chain: the note's to ImportActivity, then
		// ImportActivity's to MainActivity.
		shadowOf(imp).receiveResult(sent, shadowOf(note).getResultCode(), null);
		assertTrue(imp.isFinishing());
		shadowOf(main).receiveResult(toImport, shadowOf(imp).getResultCode(), null);
		later(1000);
		assertEquals("File Added", toast());
		assertEquals(Arrays.asList("Shopping.txt"), names(main));
		assertEquals("Shopping list", read("Shopping.txt"));
	}

	@Test
	public void aNoteSavedUnderAnotherNotesNameLeavesThatNote() throws Exception {
		// memo.txt is saved with text whose name would be Shopping.txt, a name already taken.
		make("Shopping.txt", "memo.txt");
		tap(open(), "memo.txt");
		// The tapped screen is reached through the static MainActivity.main, as open's return was
		// not kept.
		ViewNoteActivity note = next(MainActivity.main, ViewNoteActivity.class);
		((EditText) note.findViewById(R.id.etText)).setText("Shopping list");
		press(note, R.id.rlBtnSave);
		// make writes each file's path as its text, so an untouched Shopping.txt still reads
		// Shopping.txt, and the vault still holds two files.
		assertEquals("Shopping.txt", read("Shopping.txt"));
		assertEquals(2, vault.list().length);
	}

	@Test
	public void emptyNoteIsRefusedAndCancelOfANewNoteLeavesNoFile() {
		MainActivity main = open();
		press(main, R.id.add_btn);
		next(main, ImportActivity.class).findViewById(R.id.rlNote).performClick();
		// ImportActivity.act is read as a static because the built ImportActivity was not kept.
		ViewNoteActivity note = next(ImportActivity.act, ViewNoteActivity.class);
		press(note, R.id.rlBtnSave);
		// Saving with no text is refused with a toast and the note screen stays open.
		assertEquals("Can not create empty notes", toast());
		assertFalse(note.isFinishing());
		press(note, R.id.rlBtnCancel);
		assertTrue(note.isFinishing());
		// Cancelling a new note writes nothing to the vault.
		assertEquals(0, vault.list().length);
	}

	@Test
	public void openingANoteShowsItsTextAndSavesEdits() throws Exception {
		// The file has no trailing newline; the editor is expected to show one after every line
		// read, so the text gains a newline at the end.
		FileUtils.writeStringToFile(new File(vault, "memo.txt"), "Hello\nthere");
		MainActivity main = open();
		tap(main, "memo.txt");
		ViewNoteActivity note = next(main, ViewNoteActivity.class);
		EditText text = note.findViewById(R.id.etText);
		assertEquals("Hello\nthere\n", text.getText().toString());
		text.setText("Bye");
		press(note, R.id.rlBtnSave);
		shadowOf(main).receiveResult(sent, shadowOf(note).getResultCode(), null);
		// Saving "Bye" renames the note after its text: Bye is shorter than eight characters, so
		// the whole of it names Bye.txt and memo.txt is gone.
		assertEquals(Arrays.asList("Bye.txt"), names(main));
		assertEquals("Bye", read("Bye.txt"));
	}

	@Test
	public void newFolderIsMadeAndAnEmptyOrExistingNameRefused() {
		new File(vault, "Trip").mkdir();
		MainActivity main = open();
		press(main, R.id.add_btn);
		ImportActivity imp = next(main, ImportActivity.class);
		press(imp, R.id.rlFolder);
		Dialog dialog = dialog();
		EditText name = dialog.findViewById(R.id.editText1);
		// The name box starts empty, so this first press tests the empty-name refusal.
		press(dialog, R.id.rlCreate);
		assertEquals("Enter Some name first.", toast());
		name.setText("Trip");
		press(dialog, R.id.rlCreate);
		assertEquals("Name already exists. try another name", toast());
		// A refused name leaves ImportActivity open; only a new name finishes it.
		assertFalse(imp.isFinishing());
		name.setText("Work");
		press(dialog, R.id.rlCreate);
		assertTrue(imp.isFinishing());
		shadowOf(main).receiveResult(sent, shadowOf(imp).getResultCode(), null);
		assertEquals(set("Trip", "Work"), new HashSet<>(names(main)));
	}

	@Test
	public void anImportedPictureWhoseNameIsTakenIsAddedBesideTheOne() throws Exception {
		make("IMG.jpg");
		// The picked picture has the same name as one already in the vault.
		File picked = new File(out, "DCIM/IMG.jpg");
		FileUtils.writeStringToFile(picked, "picked");
		MainActivity main = open();
		press(main, R.id.add_btn);
		ImportActivity imp = next(main, ImportActivity.class);
		press(imp, R.id.rlPictures);
		Intent toPicker = shadowOf(imp).getNextStartedActivityForResult().intent;
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(picked.getPath()));
		// The picker's answer is faked as RESULT_OK with a paths extra holding the one picked
		// file.
		shadowOf(imp).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("paths", paths));
		// idle delivers the results of the moves run at once by the executor.
		idle();
		assertTrue(imp.isFinishing());
		// The source is gone, the vault's IMG.jpg keeps its own text, and the import sits beside
		// it under another name, giving two files.
		assertFalse(picked.exists());
		assertEquals("IMG.jpg", read("IMG.jpg"));
		assertEquals(2, vault.list().length);
	}

	@Test
	public void tappingAVideoPlaysIt() throws Exception {
		make("clip.mp4");
		MainActivity main = open();
		tap(main, "clip.mp4");
		Intent toVideo = shadowOf(main).getNextStartedActivity();
		// The video screen is built from the intent MainActivity started; its VideoView must hold
		// the vault path and be in the START state.
		VideoViewNEWActivity video = Robolectric.buildActivity(VideoViewNEWActivity.class, toVideo).setup().get();
		VideoView view = video.findViewById(R.id.videoView1);
		assertEquals(new File(vault, "clip.mp4").getPath(), shadowOf(view).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void selectedItemsAreRestoredWithTheirFoldersMovedAndDeleted() throws Exception {
		// Trip/sub/d.jpg gives a nested folder, so restoring Trip must carry its inner folders
		// along.
		make("a.jpg", "b.jpg", "c.jpg", "Trip/sub/d.jpg", "Dest/");
		MainActivity main = open();
		// A long press enters selection mode with a.jpg selected; toggle then adds Trip.
		longPress(main, "a.jpg");
		assertEquals(View.VISIBLE, main.findViewById(R.id.header_edit).getVisibility());
		// The header swap is delayed; a second of looper time lets it end before the GONE check
		// and the layout check.
		later(1000);
		assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
		assertTrue(list(main).getTop() >= main.findViewById(R.id.header_edit).getBottom());
		toggle(main, "Trip");
		press(main, R.id.rlRestore);
		// Place 0 is the first entry of the place dialog; restores from it land under
		// out/Calculator.
		choosePlace(0);
		// The latest dialog is the progress dialog, already dismissed once the restore is done.
		assertTrue(dialog() instanceof ProgressDialog);
		assertFalse(dialog().isShowing());
		assertEquals("Files are restored", toast());
		assertTrue(new File(out, "Calculator/a.jpg").exists());
		assertTrue(new File(out, "Calculator/Trip/sub/d.jpg").exists());
		assertFalse(new File(vault, "Trip").exists());
		assertEquals(set("b.jpg", "c.jpg", "Dest"), new HashSet<>(names(main)));

		longPress(main, "b.jpg");
		press(main, R.id.rlMove);
		// Home/Dest is the text the move screen shows for the vault's Dest folder.
		moveTo(main, "Home/Dest");
		later(1000);
		assertEquals("File(s) Moved", toast());
		assertTrue(new File(vault, "Dest/b.jpg").exists());
		assertEquals(set("c.jpg", "Dest"), new HashSet<>(names(main)));

		longPress(main, "c.jpg");
		press(main, R.id.rlDelete);
		confirm();
		assertFalse(new File(vault, "c.jpg").exists());
		assertEquals(Arrays.asList("Dest"), names(main));
	}

	@Test
	public void withNothingSelectedEachActionSaysSoBackLeavesSelectionInfoWarns() throws Exception {
		make("a.jpg");
		MainActivity main = open();
		longPress(main, "a.jpg");
		toggle(main, "a.jpg");
		press(main, R.id.rlRestore);
		choosePlace(0);
		assertEquals("No items selected to restore", toast());
		press(main, R.id.rlMove);
		later(1000);
		assertEquals("Select atleast one item", toast());
		press(main, R.id.rlDelete);
		confirm();
		assertEquals("No items selected to delete", toast());
		assertTrue(new File(vault, "a.jpg").exists());

		// Back leaves selection mode, hides the row toggles and keeps the screen open.
		main.onBackPressed();
		later(1000);
		assertEquals(View.GONE, main.findViewById(R.id.header_edit).getVisibility());
		assertEquals(View.GONE, row(main, "a.jpg").findViewById(R.id.toggleButton1).getVisibility());
		assertFalse(main.isFinishing());

		press(main, R.id.rlInfo);
		// The info button opens an alert, found by its title.
		assertEquals("Uninstall Protection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void itemMenuSharesRenamesMovesDeletesAndRestores() throws Exception {
		make("a.jpg", "b.jpg", "c.jpg", "d.jpg", "Dest/");
		MainActivity main = open();
		menu(main, "a.jpg", R.id.item_share);
		// Sharing asks first; the positive button goes on, and idle lets the copy finish before it
		// is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The share copy is written under out/Android/data/<package>/.noMedia.
		assertTrue(new File(out, "Android/data/" + app.getPackageName() + "/.noMedia/a.jpg").exists());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

		EditText name = rename(main, "a.jpg");
		// The rename box shows the name without its extension, which is kept, so x becomes x.jpg.
		assertEquals("a", name.getText().toString());
		name.setText("x");
		press(dialog(), R.id.rlRename);
		assertTrue(new File(vault, "x.jpg").exists());

		menu(main, "b.jpg", R.id.item_move);
		moveTo(main, "Home/Dest");
		assertTrue(new File(vault, "Dest/b.jpg").exists());

		menu(main, "c.jpg", R.id.item_delete);
		confirm();
		assertFalse(new File(vault, "c.jpg").exists());

		menu(main, "d.jpg", R.id.item_restore);
		choosePlace(0);
		assertEquals("File restored", toast());
		assertTrue(new File(out, "Calculator/d.jpg").exists());
		// After the rename, move, delete and restore, only Dest and x.jpg remain.
		assertEquals(set("Dest", "x.jpg"), new HashSet<>(names(main)));
	}

	@Test
	public void itemMenuRefusesABigShareATakenOrEmptyNameAndAMoveOntoATakenName() throws Exception {
		// setLength gives a 201 × 1024 × 1024 byte file without writing its bytes, just over the
		// share limit shown as 201 MB.
		RandomAccessFile big = new RandomAccessFile(new File(vault, "big.mp4"), "rw");
		big.setLength(201L * 1024 * 1024);
		big.close();
		make("a.jpg", "b.jpg", "Dest/a.jpg");
		MainActivity main = open();
		menu(main, "big.mp4", R.id.item_share);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Dialog limit = dialog();
		assertEquals("Size Limit!!!!", ((TextView) limit.findViewById(R.id.textView1)).getText().toString());
		assertTrue(((TextView) limit.findViewById(R.id.tv_dialogText)).getText().toString().contains("201 MB"));
		// null here means no chooser was started for the big file.
		assertNull(shadowOf(main).getNextStartedActivity());

		EditText name = rename(main, "a.jpg");
		name.setText("");
		press(dialog(), R.id.rlRename);
		assertEquals("Enter Some name first.", toast());
		name.setText("b");
		press(dialog(), R.id.rlRename);
		assertEquals("Name already exists. try another name", toast());
		// A refused rename keeps the dialog open for another try.
		assertTrue(dialog().isShowing());

		// Moving a.jpg onto Dest, which already holds an a.jpg, leaves both files with their own
		// text.
		menu(main, "a.jpg", R.id.item_move);
		moveTo(main, "Home/Dest");
		assertEquals("a.jpg", read("a.jpg"));
		assertEquals("Dest/a.jpg", read("Dest/a.jpg"));
	}

	@Test
	public void aRenamedFolderOrFileWhoseNameIsInItsPathKeepsAValidPath() throws Exception {
		// The folder name 1 also occurs in locker1762, and x.jpg occurs in the folder name x.jpg
		// album, so a rename that replaced text in the whole path would hit the wrong part.
		make("1/x.jpg album/x.jpg");
		MainActivity main = open();
		rename(main, "1").setText("Trip");
		press(dialog(), R.id.rlRename);
		tap(main, "Trip");
		assertEquals(Arrays.asList("x.jpg album"), names(main));
		tap(main, "x.jpg album");
		rename(main, "x.jpg").setText("new");
		press(dialog(), R.id.rlRename);
		menu(main, "new.jpg", R.id.item_delete);
		confirm();
		// The renamed file must be found at its new path for the delete to remove it.
		assertFalse(new File(vault, "Trip/x.jpg album/new.jpg").exists());
	}

	@Test
	public void aFileWithoutADotIsRenamedWhole() throws Exception {
		make("readme");
		EditText name = rename(open(), "readme");
		// With no dot the whole name is shown and replaced; the file keeps its text readme.
		assertEquals("readme", name.getText().toString());
		name.setText("notes");
		press(dialog(), R.id.rlRename);
		assertEquals("readme", read("notes"));
	}

	@Test
	public void scrollingWhileItemsGoOrAFolderOpensBindsNoMissingRow() throws Exception {
		// Thirty two-digit names 10 to 39 at the top and in Trip; the top list shows 31 entries,
		// Trip first as a folder.
		for (int i = 10; i < 40; i++)
			make(i + ".jpg", "Trip/" + i + ".jpg");
		MainActivity main = open();
		// The folder is opened without idle, so scroll drags the list while the new contents are
		// still being swapped in.
		list(main).performItemClick(row(main, "Trip"), 0, 0);
		scroll(main);
		assertEquals(30, names(main).size());
		longPress(main, names(main).get(0));
		press(main, R.id.rlDelete);
		// After the delete the list is scrolled again before the looper runs, then 30 minus one
		// gives 29 names.
		press(dialog(), R.id.rlConfirm);
		scroll(main);
		assertEquals(29, names(main).size());
	}

	@Test
	public void theVaultsStopCheckLeavesNoTimerThread() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// java.util.Timer names its threads Timer-n by default, so the count is of running timers.
		long before = timers();
		main.pause().stop();
		// Polls up to 3 s, since a cancelled timer's thread ends on its own time after stop.
		for (long end = System.nanoTime() + 3_000_000_000L; timers() > before && System.nanoTime() < end; )
			Thread.sleep(100);
		assertTrue(timers() <= before);
	}

	// ---- the picture viewer, opened by tapping a picture

	@Test
	public void viewerPagesFromTheTappedPictureStepsRotatesAndHidesTheBars() throws Exception {
		// The pictures are a.jpg, b.jpg and c.png; memo.txt is left out, so the pager has three
		// pages.
		List<String> pictures = pictures();
		ViewImageActivity viewer = viewer(pictures.get(1));
		ViewPager pager = pager(viewer);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(pictures.get(1), name(viewer));

		// click runs the looper and draws a frame, so the page change has finished when the
		// position is read.
		click(viewer, R.id.btnNext);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(pictures.get(2), name(viewer));
		click(viewer, R.id.btnPrevious);
		click(viewer, R.id.btnPrevious);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(pictures.get(0), name(viewer));

		click(viewer, R.id.flRRight);
		// Each right turn adds 90 and each left turn takes 90 off: 90 − 90 − 90 gives −90 for page
		// 0.
		assertEquals(90f, viewer.listDegrees.get(0), 0);
		click(viewer, R.id.flRLeft);
		click(viewer, R.id.flRLeft);
		assertEquals(-90f, viewer.listDegrees.get(0), 0);

		// Pages are tagged iv plus their position; a tap on the picture toggles the bars.
		com.photoview.PhotoView page = pager.findViewWithTag("iv0");
		page.getOnViewTapListener().onViewTap(page, 10, 10);
		later(1000);
		assertEquals(View.GONE, viewer.findViewById(R.id.rlTop).getVisibility());
		page.getOnViewTapListener().onViewTap(page, 10, 10);
		later(1000);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.rlTop).getVisibility());
	}

	@Test
	public void slideshowStepsEverySavedSecondToTheEndPauseStopsItShuffleToggles() throws Exception {
		// The slideshow reads its step in seconds from the interval preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 1).commit();
		ViewImageActivity viewer = viewer(pictures().get(0));
		ViewPager pager = pager(viewer);
		long start = System.nanoTime();
		click(viewer, R.id.btn_slideshow);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_pause).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.rlTop).getVisibility());
		// The slideshow's timer runs in real time: wait for its end.
		while (viewer.findViewById(R.id.btn_slideshow).getVisibility() != View.VISIBLE) {
			Thread.sleep(50);
			later(50);
			// A 20 s limit stops the loop if the slideshow never ends.
			assertTrue("no end", System.nanoTime() - start < 20_000_000_000L);
		}
		// Three pictures at the saved 1 second: the next two shown at 1 and 2 s, the last kept at
		// 3 s, ended on the fourth tick.
		assertTrue(System.nanoTime() - start >= 4_000_000_000L);
		assertEquals(2, pager.getCurrentItem());
		later(1000);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.rlTop).getVisibility());

		// press does not run the looper, so the slideshow starts and is paused before any tick;
		// 2.5 s later page 1 is still shown.
		click(viewer, R.id.btnPrevious);
		press(viewer, R.id.btn_slideshow);
		press(viewer, R.id.btn_pause);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_slideshow).getVisibility());
		Thread.sleep(2500);
		later(100);
		assertEquals(1, pager.getCurrentItem());

		// Each shuffle tap flips the setting and says so in a toast.
		click(viewer, R.id.flShuffle);
		assertEquals("Shuffle Images ON", toast());
		click(viewer, R.id.flShuffle);
		assertEquals("Shuffle Images OFF", toast());

		click(viewer, R.id.btn_slideshow);
		// Destroying the viewer with the slideshow running must stop it, so the page stays at 1.
		shown.destroy();
		Thread.sleep(2500);
		later(100);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void viewerShareCopiesOutAndTheScheduledCleanupDeletesTheCopy() throws Exception {
		String picture = pictures().get(0);
		ViewImageActivity viewer = viewer(picture);
		click(viewer, R.id.flShare);
		File copy = new File(out, "Android/data/" + app.getPackageName() + "/.noMedia/" + picture);
		assertTrue(copy.exists());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the scheduled alarm starts a service, which is checked to be ClearCacheService
		// and then run at once with handleIntent.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		Intent cleanup = shadowOf(app).getNextStartedService();
		assertEquals(ClearCacheService.class.getName(), cleanup.getComponent().getClassName());
		Robolectric.buildIntentService(ClearCacheService.class, cleanup).handleIntent();
		// Only the share copy is deleted; the vault's picture stays.
		assertFalse(copy.exists());
		assertTrue(new File(vault, picture).exists());
	}

	@Test
	public void viewerDeleteAndExportTakeThePictureOutOfTheVaultAndTheList() throws Exception {
		List<String> pictures = pictures();
		ViewImageActivity viewer = viewer(pictures.get(0));
		click(viewer, R.id.rlDelete);
		confirm();
		assertFalse(new File(vault, pictures.get(0)).exists());
		assertTrue(viewer.isFinishing());
		later(1000);
		assertEquals("File Deleted", toast());
		// The vault list drops from four entries to three after the delete.
		assertEquals(3, MainActivity.list_dirs.size());

		viewer = viewer(pictures.get(1));
		// A plain file named Calculator takes the place where the export folder would go, so this
		// export fails, the picture stays and the viewer stays open.
		File blocker = new File(out, "Calculator");
		blocker.createNewFile();
		click(viewer, R.id.rlExport);
		choosePlace(0);
		assertTrue(new File(vault, pictures.get(1)).exists());
		assertFalse(viewer.isFinishing());
		assertEquals(3, MainActivity.list_dirs.size());
		blocker.delete();
		click(viewer, R.id.rlExport);
		choosePlace(0);
		assertTrue(new File(out, "Calculator/" + pictures.get(1)).exists());
		assertFalse(new File(vault, pictures.get(1)).exists());
		assertTrue(viewer.isFinishing());
		later(1000);
		assertEquals("File Exported", toast());
		// After a successful export the list drops from three to two.
		assertEquals(2, MainActivity.list_dirs.size());
	}

	// ---- helpers

	/** Three pictures and a note in the vault; gives the pictures in list order. */
	private List<String> pictures() throws IOException {
		// The list is read from the static list_dirs that open has just filled.
		make("a.jpg", "b.jpg", "memo.txt", "c.png");
		open();
		List<String> pictures = new ArrayList<>();
		for (ImageModel model : MainActivity.list_dirs)
			if (model.type == Utils.IMAGE_TYPE)
				pictures.add(model.fileName);
		return pictures;
	}

	private ViewImageActivity viewer(String picture) {
		// Taps the picture's row on the last MainActivity built, then builds the viewer from the
		// intent it started.
		tap(MainActivity.main, picture);
		Intent toViewer = shadowOf(MainActivity.main).getNextStartedActivity();
		shown = Robolectric.buildActivity(ViewImageActivity.class, toViewer).setup();
		// idle lets the viewer's posted setup run before the test reads its views.
		idle();
		return shown.get();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// A second of looper time lets toasts, delays and animations end.
		later(1000);
		// A frame is drawn, as the screen would, so a page scroll completes.
		View root = screen.getWindow().getDecorView();
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	private static ViewPager pager(Activity viewer) {
		return viewer.findViewById(R.id.viewPager);
	}

	private static String name(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.tv_imagename)).getText().toString();
	}

	/** Drags the list on to its end, as a finger would, before the main looper runs on. */
	private static void scroll(MainActivity main) {
		// Thirty drags of 200 pixels move the list 6000 pixels with no looper run between them.
		for (int i = 0; i < 30; i++)
			list(main).scrollListBy(200);
	}

	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private void make(String... paths) throws IOException {
		for (String path : paths) {
			// Each file's text is its own path, so later reads show which file a name holds.
			File f = new File(vault, path);
			if (path.endsWith("/"))
				f.mkdirs();
			else
				FileUtils.writeStringToFile(f, path);
		}
	}

	private String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(vault, path));
	}

	private MainActivity open() {
		// idle lets the list's loading finish before a test reads rows.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Opens the screen {@code from} started for a result; its intent is kept in {@code sent}. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Only screens started for a result are found here.
		sent = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(type, sent).setup().get();
	}

	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private static AbsListView list(MainActivity main) {
		View lv = main.findViewById(R.id.listView1);
		// Gives the list that is shown: listView1 when visible, else the grid.
		return (AbsListView) (lv.getVisibility() == View.VISIBLE ? lv : main.findViewById(R.id.gridView1));
	}

	private static List<String> names(MainActivity main) {
		// Names come from the adapter, so items scrolled off screen are included.
		idle();
		AbsListView list = list(main);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ImageModel) list.getAdapter().getItem(i)).fileName);
		return names;
	}

	private static View row(MainActivity main, String name) {
		idle();
		AbsListView list = list(main);
		// Only rows on screen are searched; adapter positions start at the first visible one, and
		// a name off screen fails the test.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((ImageModel) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).fileName.equals(name))
				return list.getChildAt(i);
		throw new AssertionError(name + " not shown");
	}

	private static void tap(MainActivity main, String name) {
		View row = row(main, name);
		// getPositionForView maps the row back to its adapter position for the click.
		int pos = list(main).getPositionForView(row);
		list(main).performItemClick(row, pos, pos);
		idle();
	}

	private static void longPress(MainActivity main, String name) {
		View row = row(main, name);
		int pos = list(main).getPositionForView(row);
		// The long-click listener is called directly, as AbsListView has no performItemLongClick.
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), row, pos, pos);
		idle();
	}

	private static void toggle(MainActivity main, String name) {
		row(main, name).findViewById(R.id.toggleButton1).performClick();
		idle();
	}

	private void menu(MainActivity main, String name, int item) {
		// Opens the row's own popup menu, then clicks the menu item in the latest popup window.
		row(main, name).findViewById(R.id.iv_popup).performClick();
		popup().findViewById(item).performClick();
		idle();
	}

	private EditText rename(MainActivity main, String name) {
		menu(main, name, R.id.item_rename);
		return dialog().findViewById(R.id.editText1);
	}

	private static void confirm() {
		press(dialog(), R.id.rlConfirm);
		idle();
	}

	private static void choosePlace(int pos) {
		ListView places = dialog().findViewById(R.id.lvDirs);
		// The row view is made fresh from the adapter, since the dialog list may not be laid out.
		places.performItemClick(places.getAdapter().getView(pos, null, places), pos, pos);
		idle();
	}

	/** Picks a folder in the MoveFileActivity that main started; hands the result back. */
	private void moveTo(MainActivity main, String shownPath) {
		MoveFileActivity move = next(main, MoveFileActivity.class);
		ListView folders = move.findViewById(R.id.lvFolders);
		// Every row whose text equals shownPath is clicked, then the move screen must have
		// finished.
		for (int i = 0; i < folders.getAdapter().getCount(); i++)
			if (folders.getAdapter().getItem(i).equals(shownPath))
				folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, i);
		assertTrue(move.isFinishing());
		shadowOf(main).receiveResult(sent, shadowOf(move).getResultCode(), null);
	}

	private static void press(Activity screen, int id) {
		// Unlike click, press runs no looper, so posted work waits for the caller's idle or later.
		screen.findViewById(id).performClick();
	}

	private static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static HashSet<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	private static void idle() {
		// Runs every task due now on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(long ms) {
		// Moves the main looper's clock by ms, running tasks that fall due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
