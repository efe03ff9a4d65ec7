/*
 * SQLiteOpenHelper opens mathstep.db and runs onCreate only when the file does not yet exist,
 * creating the one table for saved solutions.
 */
package nl.miverel.mathstep.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database. MathStepDatabase reads saved_solutions' columns by position: id,
 * input, operation, solution.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mathstep.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids from being reused after deletes, and each NOT NULL column makes
		// an insert without it fail.
		db.execSQL("CREATE TABLE saved_solutions (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "input TEXT NOT NULL, operation INTEGER NOT NULL, solution TEXT NOT NULL)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
