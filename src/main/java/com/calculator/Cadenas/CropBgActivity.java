/*
 * Crops a picture file to the screen's proportions and saves the crop as the lock background.
 * onCreate reads the display size, fixes the crop frame to that width-to-height ratio and loads a
 * bitmap scaled for the screen. If the file's exif data can be read, it is used to turn the
 * picture upright. A failed decode ends the activity at once with a toast. Done writes a
 * full-quality JPEG and reports RESULT_OK; cancel or a write error finish without it.
 */
package com.calculator.Cadenas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import calculator.applock.Utils;

import com.edmodo.cropper.CropImageView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the gallery picture given in extra "path" to the screen's shape; done saves the crop as
 * the lock background, filesDir/lock_bg.jpg, and returns RESULT_OK.
 */
public class CropBgActivity extends Activity implements View.OnClickListener {

	CropImageView cropImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_bg);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));

		// The display's pixel size sets both the crop ratio and the decode target, so a 1080 by
		// 1920 screen gives a 9:16 frame.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		String path = getIntent().getStringExtra("path");
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setAspectRatio(dm.widthPixels, dm.heightPixels);

		Bitmap bmp = Utils.decodeBitmapFromFile(path, dm.widthPixels, dm.heightPixels);
		if (bmp == null) {
			Toast.makeText(this, "Error setting gallery background\n try again", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}
		try {
			// The exif orientation turns a photo taken sideways upright
			cropImageView.setImageBitmap(bmp, new ExifInterface(path));
		} catch (IOException e) {
			cropImageView.setImageBitmap(bmp);
		}

		findViewById(R.id.rlDone).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlCancel:
			finish();
			break;
		case R.id.rlDone:
			try {
				// The file is overwritten each time, and setResult runs only after the stream is
				// closed.
				FileOutputStream out = new FileOutputStream(getFilesDir() + "/lock_bg.jpg");
				cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				setResult(RESULT_OK);
			} catch (IOException e) {
				Toast.makeText(this, "Error setting gallery background\n try again",
						Toast.LENGTH_LONG).show();
			}
			// Reached on both paths, so a failed save closes the screen with the default result
			// rather than RESULT_OK.
			finish();
			break;
		}
	}
}
