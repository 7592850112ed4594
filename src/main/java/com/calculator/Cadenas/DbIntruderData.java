/*
 * Keeps one row per intruder photo in a single SQLite table and reads the rows back as SelfieModel
 * objects. insertPath adds a row, getAllPath returns every row ordered by the autoincrement id,
 * and deletePath removes rows by file path. Each method opens its own database handle and closes
 * it before returning.
 */
package com.calculator.Cadenas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import customAdapters.SelfieModel;

import java.util.ArrayList;

/**
 * The intruder photos taken on wrong unlock tries: file path, time taken and the locked app's name.
 */
public class DbIntruderData extends SQLiteOpenHelper {

	private static final String DB_NAME = "intruder.db";
	private static final String TABLE = "intruder";
	private static final String COL_ID = "_id";
	private static final String COL_PATH = "path";
	private static final String COL_TIME = "time";
	private static final String COL_APP = "app_name";

	public DbIntruderData(Context context) {
		// Schema version 1. Raising it runs onUpgrade, which drops the table and so discards every
		// stored row.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_PATH + " TEXT, " + COL_TIME + " TEXT, " + COL_APP + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void insertPath(String path, String time, String appName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COL_PATH, path);
		values.put(COL_TIME, time);
		values.put(COL_APP, appName);
		db.insert(TABLE, null, values);
		db.close();
	}

	/** Every photo, oldest first. */
	public ArrayList<SelfieModel> getAllPath() {
		ArrayList<SelfieModel> list = new ArrayList<SelfieModel>();
		SQLiteDatabase db = getReadableDatabase();
		// Columns are requested as path, time and app name, so indexes 0, 1 and 2 below read them
		// in that order.
		Cursor c = db.query(TABLE, new String[] { COL_PATH, COL_TIME, COL_APP }, null, null, null,
				null, COL_ID + " ASC");
		while (c.moveToNext()) {
			list.add(new SelfieModel(c.getString(0), c.getString(1), c.getString(2)));
		}
		c.close();
		db.close();
		return list;
	}

	public void deletePath(String path) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches the whole path string, so every row holding that exact path is removed. The
		// photo file on disk is not touched here.
		db.delete(TABLE, COL_PATH + "=?", new String[] { path });
		db.close();
	}
}
