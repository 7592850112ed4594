/*
 * Downloads one file from a URL into a BackGround folder under the app's private files directory
 * on a background thread. While it runs, a progress dialog that cannot be cancelled shows the
 * percentage done. When the task ends, the dialog is closed and the listener given to the
 * constructor is told whether the download worked.
 */
package com.obrotix.reciever;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calculator.Cadenas.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile {

	Activity act;
	FileDownloadListener mListener;

	public DownloadFile(Activity act, FileDownloadListener mListener) {
		this.act = act;
		this.mListener = mListener;
	}

	@SuppressWarnings("deprecation")
	public void doDownloadFile(final String imageUrl) {

		new AsyncTask<Void, String, Boolean>() {

			Dialog pdDownload;
			TextView tvProgress;

			@Override
			protected void onPreExecute() {
				pdDownload = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
				View view = act.getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
				tvProgress = (TextView) view.findViewById(R.id.tvDownloading);
				pdDownload.setContentView(view);
				// The dialog cannot be cancelled, so it stays open until onPostExecute dismisses
				// it.
				pdDownload.setCancelable(false);
				pdDownload.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				String fDirPic = act.getFilesDir() + "/BackGround";

				try {
					URL url = new URL(imageUrl);
					URLConnection conection = url.openConnection();
					conection.connect();
					// getting file length
					int lenghtOfFile = conection.getContentLength();
					File out = new File(fDirPic + "/" + new File(imageUrl).getName());
					// input stream to read file - with 8k buffer, and output stream to write file;
					// both are closed when the block ends, also on an error
					try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
							OutputStream output = new FileOutputStream(out)) {
						byte data[] = new byte[1024];

						long total = 0;

						int count;

						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress.... (only when the server sent a length)
							// After this onProgressUpdate will be called
							if (lenghtOfFile > 0) {
								// For example, 51200 of 204800 bytes gives 25; total is a long, so
								// total * 100 does not overflow for large files.
								int currentProgress = (int) ((total * 100) / lenghtOfFile);
								publishProgress("" + currentProgress);
							}
							// writing data to file
							output.write(data, 0, count);
						}

						// flushing output
						output.flush();
					}

				} catch (Exception e) {
					// Any error, such as a malformed URL or a network or file error, ends the task
					// with false.
					return false;
				}

				return true;
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				Log.d("donna", "" + progress[0]);
				// This runs on the UI thread, so the dialog's text view can be updated directly.
				tvProgress.setText(progress[0] + "%");
				super.onProgressUpdate(progress);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Errors from dismissing the dialog or from the listener are caught and ignored.
				try {
					pdDownload.dismiss();
					if (result)
						mListener.onFileDownloadComplete();
					else
						mListener.onConnectionError();
				} catch (Exception e) {

				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * The callbacks are called from onPostExecute on the UI thread, one per finished download.
	 */
	public interface FileDownloadListener {
		public void onFileDownloadComplete();

		public void onConnectionError();
	}
}
