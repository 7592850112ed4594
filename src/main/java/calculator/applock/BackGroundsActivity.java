/*
 * Lets the user choose a lock-screen background from a grid built from bundled asset images, files
 * already downloaded to the app's BackGround folder, and a remote list that LoadWallpapers appends
 * later. Tapping an available image decodes it at screen size and writes it as a JPEG on a
 * background task, then closes the screen. Tapping an unavailable image downloads it first, so a
 * second tap applies it. A gallery pick, hidden when the screen is opened from the lock, hands the
 * image path to CropBgActivity. The grid list, filesDirPath and downloadedPaths are shared by
 * onCreate, the load listener and each download listener.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrotix.reciever.DownloadFile;
import com.obrotix.reciever.LoadWallpapers;
import com.obrotix.reciever.onListLoaded;
import com.calculator.Cadenas.CropBgActivity;
import com.calculator.Cadenas.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import customAdapters.BgImageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BackGroundsActivity extends Activity implements
		AdapterView.OnItemClickListener {

	BgLazyAdapter adapter;
	String asset_folder;
	boolean fromLock;
	private InterstitialAd mInterstitial;
	/**
	 * Request code for the crop screen, kept apart from 1001, which onActivityResult uses for the
	 * gallery pick.
	 */
	private static final int REQ_CROP = 5565;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_grounds);

		View vToolBar = findViewById(R.id.head);
		vToolBar.setBackgroundColor(getResources().getColor(
				R.color.toolbar_color_unselected));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edit = prefs.edit();
		
		// "hideAd" defaults to true, so the interstitial is only built when the preference is
		// stored as false; otherwise mInterstitial stays null and onPostExecute skips the ad.
		if (!prefs.getBoolean("hideAd", true)) {
			// interstitial
			mInterstitial = new InterstitialAd(this);
			mInterstitial.setAdUnitId(getResources().getString(
					R.string.intertitial_setting_sound_vibrate));
			mInterstitial.loadAd(new AdRequest.Builder().build());
		}
		
		// Decides both whether the gallery button is offered and whether saveBg reports RESULT_OK
		// to the caller.
		fromLock = getIntent().getBooleanExtra("fromLock", false);

		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Screen size is kept in the static Utils fields; it is the decode target in onItemClick
		// and sets the cell height in BgLazyAdapter.
		Utils.w = outMetrics.widthPixels;
		Utils.h = outMetrics.heightPixels;

			asset_folder = "bg";
			TextView view = (TextView) findViewById(R.id.textView1);
			GridView gv = (GridView) findViewById(R.id.gridView1);

			AssetManager manager = getAssets();
			String st_path;

			try {
				String[] arr = manager.list(asset_folder);
				for (int i = 0; i < arr.length; i++) {
					st_path = "file:///android_asset/" + asset_folder + "/" + arr[i];
					
					list.add(new BgImageModel(st_path, null, true));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// gotList and the download listener build local paths from this value, so it has to be
			// set before LoadWallpapers is started.
			filesDirPath = getFilesDir().getAbsolutePath() + "/BackGround";
			File offline = new File(filesDirPath);
			if(!offline.exists()){
				offline.mkdirs();
			}
			// The local paths go into downloadedPaths so that gotList can skip remote wallpapers already
			// downloaded, and no image is listed twice.
			for (File f : offline.listFiles()) {
				downloadedPaths.add(f.getAbsolutePath());
				list.add(new BgImageModel(f.getAbsolutePath(), null, true));
			}
			
			adapter = new BgLazyAdapter(this, list, asset_folder);
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(this);

			// Results arrive through mImageLoadListener; loadFailed does nothing, so on failure
			// the grid keeps only the asset and local entries.
			new LoadWallpapers(this, "applock", mImageLoadListener);

			findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			if(fromLock){
				findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
			}else{
			findViewById(R.id.rlBtnGallery).setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 1001);
				}
			});
		}

	}
	private onListLoaded mImageLoadListener = new onListLoaded() {

		@Override
		public void loadFailed() {
		}
		
		@Override
		public void gotList(ArrayList<?> wallpapers) {
			Log.d("main", "size:"+ list.size() + " aplist size: "+ wallpapers.size());
			for (Object model : wallpapers) {
				BgImageModel im = (BgImageModel)model;
				// The local name is the last path segment of the remote URL; for example, an
				// imageUrl ending in /sunset.jpg maps to <filesDir>/BackGround/sunset.jpg, and
				// that wallpaper is skipped if the path was found at startup.
				String filePath = filesDirPath + "/" + new File(im.imageUrl).getName();
				if(!downloadedPaths.contains(filePath)){
					list.add(im);
				}
			}
			Log.d("main", "size1:"+ list.size());
			// The adapter holds this same list object, so new entries appear only after this
			// notify call.
			adapter.notifyDataSetChanged();
		};
	};
	
	/**
	 * Grid positions index straight into this list, which is why onItemClick can use
	 * list.get(position).
	 */
	ArrayList<BgImageModel> list = new ArrayList<BgImageModel>();
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BgImageModel model = list.get(position);
		if(model.isAvailable){
			Bitmap bmp = null;
			// Asset images are decoded through the asset manager once the URL prefix is removed;
			// other images are decoded from their file path. In both cases the target height is
			// the screen height minus 100 pixels.
			if(model.imageUrl.contains("android_asset")){
				String strUrl = list.get(position).imageUrl.replace("file:///android_asset/", "");
				bmp = Utils.decodeSampledBitmapFromAsset(
						getApplicationContext(), strUrl, Utils.w,
						Utils.h - 100);
			}else{
				bmp = Utils.decodeBitmapFromFile(model.imageUrl, Utils.w,
						Utils.h - 100);
			}
			saveBg(bmp);
		}else{
			// Each download gets its own listener, so its completion updates the item it fetched even
			// when another item was tapped in the meantime.
			DownloadFile downFile = new DownloadFile(this, downloadListener(model));
			downFile.doDownloadFile(model.imageUrl);
		}
	}

	/**
	 * The model is captured per download, so each completion changes the item that started it.
	 */
	private DownloadFile.FileDownloadListener downloadListener(final BgImageModel model) {
		return new DownloadFile.FileDownloadListener() {

			@Override
			public void onFileDownloadComplete() {
				// The model is pointed at filesDirPath plus the URL's file name and its thumbnail
				// is cleared, so the adapter loads the full image and hides the download overlay.
				// The toast asks for a second tap because nothing is applied here.
				model.isAvailable = true;
				model.imageUrl = filesDirPath + "/" + new File(model.imageUrl).getName();
				model.thumbUrl = null;
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(),"Select again to apply background" , Toast.LENGTH_LONG).show();
			}

			@Override
			public void onConnectionError() {
			}
		};
	}

	@Override
	protected void onPause() {
		overridePendingTransition(android.R.anim.fade_in, R.anim.slideout);
		super.onPause();
	}

	public void saveBg(final Bitmap bmp) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(BackGroundsActivity.this, "Saving..",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			protected Void doInBackground( Void... params) {
				try {
					
					// Each save overwrites the same lock_bg.jpg in the files directory, at JPEG
					// quality 100.
					String bgpath = getFilesDir() + "/lock_bg.jpg";
					File file = new File(bgpath);

					FileOutputStream out = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				Toast.makeText(BackGroundsActivity.this,
						"Lock Background has been set", Toast.LENGTH_LONG)
						.show();
				// When opened from the lock, an empty RESULT_OK intent tells the caller the
				// background changed; otherwise the user only sees a toast.
				if (!fromLock) {
					
					Toast.makeText(getApplicationContext(),
							"Applock background changed", Toast.LENGTH_LONG)
							.show();
				} else {
					Intent it = new Intent();
					setResult(Activity.RESULT_OK, it);
				}
				// The activity is finished first, and the interstitial is shown only if it has
				// already finished loading by this point.
				finish();
				if (mInterstitial != null) {
					if (mInterstitial.isLoaded()) {
						mInterstitial.show();
					}
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery result is turned into a file path and sent to CropBgActivity under "path". Any
		// exception during this step shows an error toast and closes the screen.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			if (data != null) {
				Uri uri = data.getData();
				String path;
				try {
					path = getPath(uri);
					Intent it = new Intent(getApplicationContext(),
							CropBgActivity.class);
					it.putExtra("path", path);
					startActivityForResult(it, REQ_CROP);

				} catch (Exception e) {
					Toast.makeText(this,
							"Error setting gallry background\n try again",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		} else if (requestCode == REQ_CROP && resultCode == RESULT_OK) {
			// For a successful crop, this screen only reports the result and closes; it writes
			// nothing itself.
			Toast.makeText(this, "Lock Background has been set",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Reads the MediaStore DATA column from the first row of the query. If the query returns no
	 * cursor, it falls back to the URI's own path; a null URI yields null.
	 */
	public String getPath(Uri uri) {
		String res = null;
		if (uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				res = cursor.getString(column_index);
			} else {
				res = uri.getPath();
			}
		}
		return res;
	}

	String filesDirPath;
	/**
	 * Holds the absolute paths of files found in the BackGround folder at startup; gotList checks
	 * it to avoid listing those images twice.
	 */
	ArrayList<String> downloadedPaths = new ArrayList<String>();
}
