package com.calculator.Cadenas;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Started by an alarm five minutes after a share: deletes the copies that sharing left in
 * Android/data/<package>/.noMedia on external storage.
 */
public class ClearCacheService extends IntentService {

	public ClearCacheService() {
		super("ClearCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Removes the whole folder with its content; a missing folder or a failed delete is
		// ignored.
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ getPackageName() + "/.noMedia");
		FileUtils.deleteQuietly(dir);
	}
}
