package garratia.anl.Utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database "lms.db": cached menu, contacts, lessons and homework entries.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "lms.db";
	private static final int DB_VERSION = 1;

	// table names and their CREATE statements, used by onCreate and reCreateTable
	private static final String[] TABLES = { "menu", "contact", "lesson", "resource", "permission",
			"resource_taken" };
	private static final String[] CREATES = {
			"CREATE TABLE menu (title TEXT, imageId INTEGER)",
			"CREATE TABLE contact (username TEXT, departname TEXT, email TEXT, telephone TEXT,"
					+ " departId TEXT, photourl TEXT, mobile TEXT, position TEXT, office TEXT)",
			"CREATE TABLE lesson (_id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT, title TEXT,"
					+ " creator_name TEXT, creator_puid TEXT, lesson_mode TEXT, duration TEXT,"
					+ " description TEXT)",
			"CREATE TABLE resource (_id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT,"
					+ " resource_id TEXT, title TEXT, url TEXT, type TEXT, type_id TEXT,"
					+ " object_ref_id TEXT, description TEXT, download INTEGER)",
			"CREATE TABLE permission (_id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT,"
					+ " num INTEGER)",
			"CREATE TABLE resource_taken (resource_id INTEGER, lesson_id TEXT, name TEXT, type TEXT,"
					+ " path TEXT, status INTEGER, text TEXT,"
					+ " UNIQUE (lesson_id, resource_id, name) ON CONFLICT REPLACE)" };

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String create : CREATES) {
			db.execSQL(create);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = 0; i < TABLES.length; i++) {
			reCreateTable(db, i);
		}
	}

	private void reCreateTable(SQLiteDatabase db, int index) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLES[index]);
		db.execSQL(CREATES[index]);
	}

	/**
	 * Each caller gets its own reference: its close() then only releases that reference, so a
	 * database another thread still uses through this helper stays open.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	/**
	 * Drops the table and creates it again, empty. Unknown names are ignored.
	 */
	public void reCreateTable(String table) {
		for (int i = 0; i < TABLES.length; i++) {
			if (TABLES[i].equals(table)) {
				SQLiteDatabase db = getWritableDatabase();
				try {
					reCreateTable(db, i);
				} finally {
					db.close();
				}
			}
		}
	}
}
