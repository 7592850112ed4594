/*
 * Adds content to the vault folder at TMP_DIRECTORY in the album gallery Utils. The four choices
 * are pictures, videos, a new note or a new folder. Picture and video choices open picker
 * activities; when one returns RESULT_OK with a "paths" list, HideFilesAsync moves each file into
 * the folder on a background thread and then finishes with RESULT_OK. A saved note or a created
 * folder finishes at once with RESULT_OK. Every stop of this screen calls Utils.closeVaultOnLeave.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import calculator.applock.ToastUtils;
import calculator.applock.Utils;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import test.multiImage.NewImageAlbumActivity;
import test.multiVideo.NewVideoAlbumActivity;

/**
 * Adds to the folder MainActivity shows (Utils.TMP_DIRECTORY): pictures or videos picked from the
 * gallery are moved in, or a new note or folder is made there. Any addition ends with RESULT_OK.
 */
public class ImportActivity extends Activity implements OnClickListener {
	/**
	 * Static handle to the latest instance, set in onCreate. Nothing here clears it.
	 */
	public static Activity act;
	/**
	 * Request codes for the three child screens, told apart in onActivityResult.
	 */
	static final int REQ_IMAGES = 801;
	static final int REQ_VIDEOS = 802;
	static final int REQ_NOTE = 803;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		act = this;
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);

		findViewById(R.id.rlBack).setOnClickListener(this);
		findViewById(R.id.rlPictures).setOnClickListener(this);
		findViewById(R.id.rlVideos).setOnClickListener(this);
		findViewById(R.id.rlNote).setOnClickListener(this);
		findViewById(R.id.rlFolder).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			finish();
			break;
		case R.id.rlPictures:
			startActivityForResult(new Intent(getApplicationContext(), NewImageAlbumActivity.class), REQ_IMAGES);
			break;
		case R.id.rlVideos:
			startActivityForResult(new Intent(getApplicationContext(), NewVideoAlbumActivity.class), REQ_VIDEOS);
			break;
		case R.id.rlNote:
			// ViewNoteActivity creates this file, and names it after the note's text when saved.
			Intent it = new Intent(getApplicationContext(), ViewNoteActivity.class);
			it.putExtra("isnew", true);
			// The millisecond count in the name keeps two new notes from getting the same path.
			it.putExtra("filePath", com.example.albumwisegallary.Utils.TMP_DIRECTORY + "/Note"
					+ System.currentTimeMillis() + ".txt");
			startActivityForResult(it, REQ_NOTE);
			break;
		case R.id.rlFolder:
			showCreateFolderDialog();
			break;
		default:
			break;
		}
	}

	private void showCreateFolderDialog() {
		final Dialog di = new Dialog(this, R.style.CustomDialogTheme);
		View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
		TextView tv = (TextView) view.findViewById(R.id.textView1);
		tv.setTypeface(Utils.tf);
		tv.setText("New Folder");
		view.findViewById(R.id.rlRename).setVisibility(View.GONE);
		view.findViewById(R.id.rlCreate).setVisibility(View.VISIBLE);
		final EditText name = (EditText) view.findViewById(R.id.editText1);
		name.setHint("Enter folder name");
		name.setTypeface(Utils.tf);
		view.findViewById(R.id.rlCreate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped before the empty check, so a name made only of
				// spaces is refused.
				String gotName = name.getText().toString().trim();
				if (gotName.length() < 1) {
					ToastUtils.show(ImportActivity.this, "Enter Some name first.");
					return;
				}
				File f = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY, gotName);
				// exists is checked before mkdir so that a duplicate name gets its own message.
				// Any other reason mkdir returns false falls to the last branch.
				if (f.exists()) {
					ToastUtils.show(ImportActivity.this, "Name already exists. try another name");
				} else if (f.mkdir()) {
					di.dismiss();
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtils.show(ImportActivity.this, "Can not create a folder with this name");
				}
			}
		});
		view.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				di.dismiss();
			}
		});
		di.setContentView(view);
		di.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or note leaves this screen open, so the user can choose again.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQ_NOTE) {
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == REQ_IMAGES || requestCode == REQ_VIDEOS) {
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			if (paths != null && paths.size() > 0)
				new HideFilesAsync(paths, requestCode == REQ_IMAGES ? "image/*" : "video/*").execute();
		}
	}

	/**
	 * Moves the picked files into the current vault folder, one after another, showing an item
	 * counter and a per-file percentage. Each source path is media-scanned afterwards, so the
	 * gallery forgets it.
	 */
	class HideFilesAsync extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pd;
		NumberProgressBar pb;
		TextView tvCount;
		ArrayList<String> paths;
		String mimeType;
		/**
		 * n is the 1-based number of the file being moved and drives the counter text; total is
		 * fixed from the list size in onPreExecute.
		 */
		int n = 1, total;

		public HideFilesAsync(ArrayList<String> paths, String mimeType) {
			this.paths = paths;
			this.mimeType = mimeType;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(ImportActivity.this);
			View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
			// The dialog is shown before setContentView, so the custom layout replaces its default
			// content. It cannot be cancelled until onPostExecute dismisses it.
			pd.show();
			pd.setContentView(v);
			pd.setCancelable(false);
			pb = (NumberProgressBar) v.findViewById(R.id.progressBar1);
			TextView tvNote = (TextView) v.findViewById(R.id.textView2);
			((TextView) v.findViewById(R.id.tvTitle)).setText("Hiding..");
			tvCount = (TextView) v.findViewById(R.id.tvCount);
			total = paths.size();
			tvCount.setText("1" + "/" + total);
			tvCount.setTypeface(Utils.tf);
			tvNote.setTypeface(Utils.tf);
			tvNote.startAnimation(AnimationUtils.loadAnimation(ImportActivity.this, R.anim.textslidedown));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (String path : paths) {
				// This loop runs off the main thread, so the counter is set through runOnUiThread.
				// publishProgress(0) resets the bar for each new file.
				runOnUiThread(new Runnable() {
					public void run() {
						tvCount.setText(n + "/" + total);
					}
				});
				publishProgress(0);
				hide(new File(path));
				n++;
			}
			return null;
		}

		private void hide(File from) {
			// The target keeps the source's file name inside the vault folder.
			File to = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY, from.getName());
			// A file of the same name already in the folder is kept; the new one gets a prefix.
			if (to.exists())
				to = new File(com.example.albumwisegallary.Utils.TMP_DIRECTORY, System.currentTimeMillis() + "_" + from.getName());
			// Renaming works only within one volume; otherwise the bytes are copied and the
			// source is deleted.
			if (!from.renameTo(to)) {
				try {
					InputStream is = new FileInputStream(from);
					OutputStream os = new FileOutputStream(to);
					byte[] data = new byte[8192];
					// The percentage is bytes copied over file size, so 4096 of 8192 bytes shows
					// 50.
					long length = from.length(), copied = 0;
					int count;
					while ((count = is.read(data)) != -1) {
						os.write(data, 0, count);
						copied += count;
						publishProgress((int) (copied * 100 / length));
					}
					os.flush();
					os.close();
					is.close();
					// The source is deleted only after the copy is fully written and closed. When
					// reading or writing fails, the catch deletes the partial target instead and
					// the original stays.
					from.delete();
				} catch (IOException e) {
					to.delete();
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(ImportActivity.this, "Exception,File Import failed..");
						}
					});
					// A failed file skips the 100 and the media scan; the loop goes on to the next
					// path.
					return;
				}
			}
			publishProgress(100);
			// Scans the old path whether the file was renamed or copied and deleted.
			Utils.scanMedia(getApplicationContext(), from, mimeType);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pb.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Any exception from dismissing is swallowed, so the result and finish below still
				// run.
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} catch (Exception e) {
			}
			// RESULT_OK is set even when some files failed, since those failures only show a
			// toast.
			setResult(RESULT_OK);
			finish();
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs whenever this screen stops, including when a picker or the note screen covers it.
		Utils.closeVaultOnLeave(this);
	}
}
