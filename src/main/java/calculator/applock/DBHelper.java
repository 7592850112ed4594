/*
 * Keeps one row per package name in the "apps" table of applock.db, with state 1 for locked and 0
 * for unlocked. insertApp adds a row without touching an existing one, updateApp overwrites it,
 * and getApsHasStateTrue lists the locked packages for the lock services and the app list. Each
 * method opens and closes the database itself.
 */
package calculator.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Lock state of each package: 1 locked, 0 not locked.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applock.db";
    /**
     * Raising the version runs onUpgrade, which drops the table and so forgets every stored lock
     * state.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_APPS = "apps";
    private static final String COLUMN_PACKAGE = "package";
    private static final String COLUMN_STATE = "state";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The package column is the primary key, which makes the conflict strategies in insertApp
        // and updateApp act per package.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_APPS + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY, "
                + COLUMN_STATE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
        onCreate(db);
    }

    /** Packages stored as locked. */
    public ArrayList<String> getApsHasStateTrue() {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        // Only rows whose state is exactly 1 match; 0 or any other value is left out.
        Cursor c = db.query(TABLE_APPS, new String[]{COLUMN_PACKAGE}, COLUMN_STATE + "=1", null, null, null, null);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        db.close();
        return list;
    }

    /** Adds the package with the given state; a package already stored keeps its state. */
    public void insertApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, packageName);
        values.put(COLUMN_STATE, state);
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    /** Sets the package's state, adding the package when it is not stored yet. */
    public void updateApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, packageName);
        values.put(COLUMN_STATE, state);
        SQLiteDatabase db = getWritableDatabase();
        // On a conflict the old row is deleted and a new one is inserted with both columns.
        db.insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }
}
