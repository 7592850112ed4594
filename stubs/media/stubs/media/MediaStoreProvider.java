// Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks: indexes the real image and video files under external storage into SQLite.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers MediaStore.Images.Media and MediaStore.Video.Media EXTERNAL_CONTENT_URI (and their
 * item URIs) as the platform's provider does: the selection is put in parentheses after WHERE,
 * so "1) GROUP BY 1,(2" groups rows per bucket, and a null projection gives every column with
 * _id first and _data second. Each query first re-indexes the files under
 * Environment.getExternalStorageDirectory() (hidden folders and folders holding .nomedia are
 * skipped, as the media scanner does), so files a test makes, moves or deletes are seen;
 * a row keeps its _id while its file stays. Register it in a test with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	static final String[] TABLES = { "images", "video" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/images/media", 0);
		MATCHER.addURI("media", "*/images/media/#", 1);
		MATCHER.addURI("media", "*/video/media", 2);
		MATCHER.addURI("media", "*/video/media/#", 3);
	}

	static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("webp", "image/webp");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("avi", "video/avi");
		MIME_TYPES.put("mov", "video/quicktime");
	}

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			// Only these columns exist here, so a projection naming another platform column such
			// as width fails with an SQLite error.
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " _data TEXT UNIQUE, _size INTEGER, _display_name TEXT, title TEXT,"
					+ " mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
					+ " datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
		}
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match < 0)
			return null;
		index();
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(projection == null ? "*" : join(projection));
		sql.append(" FROM ").append(TABLES[match / 2]);
		String where = where(uri, match, selection);
		if (where != null)
			sql.append(" WHERE ").append(where);
		if (sortOrder != null && sortOrder.length() > 0)
			sql.append(" ORDER BY ").append(sortOrder);
		Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
		// Fills the cursor now, before another query re-indexes.
		cursor.getCount();
		return cursor;
	}

	/** Deletes the matching rows and their files, as the platform's provider does. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match < 0)
			return 0;
		index();
		String table = TABLES[match / 2];
		String where = where(uri, match, selection);
		Cursor cursor = db.query(table, new String[] { "_data" }, where, selectionArgs, null, null, null);
		while (cursor.moveToNext())
			new File(cursor.getString(0)).delete();
		cursor.close();
		return db.delete(table, where, selectionArgs);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match < 0 || match % 2 == 1)
			return null;
		long id = db.insert(TABLES[match / 2], null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, unlike the platform's provider, which updates the
		// matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case 0:
			return "vnd.android.cursor.dir/image";
		case 1:
			return "vnd.android.cursor.item/image";
		case 2:
			return "vnd.android.cursor.dir/video";
		case 3:
			return "vnd.android.cursor.item/video";
		default:
			return null;
		}
	}

	/** "(selection)", with "_id = n" for an item URI; null when neither is given. */
	static String where(Uri uri, int match, String selection) {
		ArrayList<String> parts = new ArrayList<String>();
		if (match % 2 == 1)
			parts.add("_id = " + ContentUris.parseId(uri));
		if (selection != null && selection.length() > 0)
			parts.add("(" + selection + ")");
		if (parts.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++)
			sb.append(i > 0 ? " AND " : "").append(parts.get(i));
		return sb.toString();
	}

	static String join(String[] columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
			sb.append(i > 0 ? ", " : "").append(columns[i]);
		return sb.toString();
	}

	/** Brings both tables in line with the media files now on external storage. */
	void index() {
		ArrayList<File> files = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), files);
		db.beginTransaction();
		try {
			for (String table : TABLES) {
				String prefix = table.equals("images") ? "image/" : "video/";
				ArrayList<String> keep = new ArrayList<String>();
				for (File f : files) {
					String mime = mimeType(f);
					if (!mime.startsWith(prefix))
						continue;
					keep.add(f.getAbsolutePath());
					ContentValues cv = values(f, mime);
					if (db.update(table, cv, "_data = ?", new String[] { f.getAbsolutePath() }) == 0)
						db.insert(table, null, cv);
				}
				Cursor cursor = db.rawQuery("SELECT _data FROM " + table, null);
				ArrayList<String> gone = new ArrayList<String>();
				while (cursor.moveToNext()) {
					if (!keep.contains(cursor.getString(0)))
						gone.add(cursor.getString(0));
				}
				cursor.close();
				for (String path : gone)
					db.delete(table, "_data = ?", new String[] { path });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	static ContentValues values(File f, String mime) {
		ContentValues cv = new ContentValues();
		String name = f.getName();
		File parent = f.getParentFile();
		cv.put("_data", f.getAbsolutePath());
		cv.put("_size", f.length());
		cv.put("_display_name", name);
		cv.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		cv.put("mime_type", mime);
		cv.put("date_added", f.lastModified() / 1000);
		cv.put("date_modified", f.lastModified() / 1000);
		cv.put("datetaken", f.lastModified());
		// The platform's bucket id is the hash of the lower-cased folder path.
		cv.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
		cv.put("bucket_display_name", parent.getName());
		return cv;
	}

	static String mimeType(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return mime == null ? "" : mime;
	}

	/** Media files below dir, leaving out hidden folders and folders holding a .nomedia file. */
	static void collect(File dir, ArrayList<File> out) {
		File[] children = dir.listFiles();
		if (children == null || new File(dir, ".nomedia").exists())
			return;
		for (File child : children) {
			if (child.getName().startsWith("."))
				continue;
			if (child.isDirectory())
				collect(child, out);
			else if (mimeType(child).length() > 0)
				out.add(child);
		}
	}
}
