package com.calculator.Cadenas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import calculator.applock.Utils;

import customAdapters.DialogUnhideListAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves vault items ("filePaths" from the selection, or one "filePath" from an item's menu) into
 * another vault folder: the root or any folder below it, except the moved items themselves and
 * the folder they are in now. A tap on a folder moves them and returns RESULT_OK.
 */
public class MoveFileActivity extends Activity implements OnItemClickListener {
	ArrayList<String> filePaths;
	String rootPath, currentDir;
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> shownPaths = new ArrayList<String>();
	ArrayList<String> dirs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_file);
		Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		((TextView) findViewById(R.id.textView1)).setTypeface(Utils.tf);
		findViewById(R.id.rlBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		filePaths = getIntent().getStringArrayListExtra("filePaths");
		// Without a "filePaths" list, the single "filePath" becomes a one-item list. Everything
		// below works on the list.
		if (filePaths == null) {
			filePaths = new ArrayList<String>();
			filePaths.add(getIntent().getStringExtra("filePath"));
		}
		// All items are taken to sit in the first item's folder, which is not offered as a
		// destination.
		currentDir = new File(filePaths.get(0)).getParent();
		// Vault root: the "Home" of the list, inside the app's private files folder.
		rootPath = getFilesDir() + "/locker1762";
		addFolders(new File(rootPath));

		ListView lv = (ListView) findViewById(R.id.lvFolders);
		lv.setAdapter(new DialogUnhideListAdapter(names, shownPaths, this));
		lv.setOnItemClickListener(this);
		// Empty when no other folder is left to offer, e.g. items in Home and no folders below it.
		if (dirs.isEmpty())
			findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the folder and, depth first, every folder below it. A moved folder is left out with all
	 * it holds, since nothing can move into itself.
	 */
	private void addFolders(File dir) {
		String path = dir.getAbsolutePath();
		// A match needs the exact absolute path as passed in. The moved folder's subfolders are
		// skipped with it.
		if (filePaths.contains(path))
			return;
		// The current folder is left out, but folders below it are still offered.
		if (!path.equals(currentDir)) {
			// Shown path swaps the root for "Home": rootPath + "/Trips/Beach" shows as
			// "Home/Trips/Beach".
			String shown = "Home" + path.substring(rootPath.length());
			names.add(path.equals(rootPath) ? "Home" : dir.getName());
			shownPaths.add(shown);
			dirs.add(path);
		}
		// listFiles gives null for a folder that cannot be read; it is then treated as having no
		// subfolders.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					addFolders(f);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes dirs, which is filled in step with names and shownPaths, one entry per row.
		File target = new File(dirs.get(pos));
		for (String path : filePaths) {
			File from = new File(path);
			File to = new File(target, from.getName());
			// An item of the same name already there is not overwritten.
			if (!to.exists())
				from.renameTo(to);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the app from here closes the vault, as on the other vault screens.
		Utils.closeVaultOnLeave(this);
	}
}
