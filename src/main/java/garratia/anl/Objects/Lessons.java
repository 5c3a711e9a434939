/*
 * Keeps one shared in-memory lesson list for the app and mirrors it into three SQLite tables.
 * getLessons(String) parses an XML reply into Lesson, Permission and Resource objects and replaces
 * the in-memory list at once. It then rebuilds and refills the lesson, permission and resource
 * tables on a new thread and calls the OnSavedListener. readLessonOrMpFromDB rebuilds lessons from
 * those tables, split by lesson mode, and readPermissions and readResources attach each lesson's
 * child rows through lesson_id.
 */
package garratia.anl.Objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.w3c.dom.Element;

import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.XMLParser;

import java.util.ArrayList;

/**
 * Keeps the lessons in memory and caches them in the lesson, resource and permission tables.
 */
public class Lessons {

	private static final String TAG = "Lessons";

	/**
	 * Created lazily in getInstance, which is synchronized so two threads cannot each create one.
	 */
	private static Lessons instance;

	private Context context;

	/**
	 * getLessons(String) replaces this list rather than clearing it, so callers holding the old
	 * list keep seeing the old lessons.
	 */
	private ArrayList<Lesson> lessons = new ArrayList<Lesson>();

	/**
	 * Called from the save thread, not the UI thread, so an implementation that touches views has
	 * to post back to the main thread itself.
	 */
	private OnSavedListener listener;

	// true while a reply is fetched and saved; set by LessonActivity
	public volatile boolean isRefreshing;

	/**
	 * Told when the lessons of a reply have been saved.
	 */
	public interface OnSavedListener {
		void enableRefresh();
	}

	private Lessons(Context context) {
		this.context = context;
	}

	public static synchronized Lessons getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so holding the singleton does not keep the
			// calling activity alive.
			instance = new Lessons(context.getApplicationContext());
		}
		return instance;
	}

	public void setListener(OnSavedListener listener) {
		this.listener = listener;
	}

	public ArrayList<Lesson> getLessons() {
		return lessons;
	}

	/**
	 * Parses the lessons reply and keeps the result as the in-memory list. The tables are then
	 * rebuilt from it in the background, and the listener is told when that is done.
	 * @return the parsed lessons (empty if the reply cannot be parsed)
	 */
	public ArrayList<Lesson> getLessons(String response) {
		final ArrayList<Lesson> parsed = parseLessons(response);
		// An unparsable reply gives an empty list here rather than null, so callers can iterate
		// the result at once.
		lessons = parsed == null ? new ArrayList<Lesson>() : parsed;
		// a copy, so clearing the in-memory list does not disturb the save
		final ArrayList<Lesson> toSave = parsed == null ? null : new ArrayList<Lesson>(parsed);
		// The tables are written off the calling thread, and the return below does not wait for
		// the save. A database read made right after this call is not ordered against it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// When parsing failed, the tables are left alone, but the listener is still told
				// so the caller can re-enable refresh.
				if (toSave != null) {
					try {
						saveLessons(toSave);
					} catch (SQLiteException e) {
						Log.v(TAG, "Save DB Error: " + e.toString());
					}
				}
				if (listener != null) {
					listener.enableRefresh();
				}
			}
		}).start();
		return lessons;
	}

	/**
	 * @return the lessons of the reply, or null if it cannot be parsed
	 */
	private ArrayList<Lesson> parseLessons(String response) {
		Element root = XMLParser.getRoot(response);
		if (root == null) {
			return null;
		}
		ArrayList<Lesson> list = new ArrayList<Lesson>();
		// Each child of the root becomes one Lesson, whatever its tag. Inside it, Permission and
		// Resource children are told apart by tag name, and any other child is skipped by this
		// loop.
		for (Element item : XMLParser.getChildren(root, null)) {
			Lesson lesson = new Lesson();
			lesson.setLessonId(XMLParser.getChildText(item, "LessonId"));
			lesson.setTitle(XMLParser.getChildText(item, "Title"));
			lesson.setCreatorName(XMLParser.getChildText(item, "CreatorName"));
			lesson.setCreatorPUID(XMLParser.getChildText(item, "CreatorPUID"));
			lesson.setLessonMode(XMLParser.getChildText(item, "LessonMode"));
			lesson.setDuration(XMLParser.getChildText(item, "Duration"));
			lesson.setDescription(XMLParser.getChildText(item, "Description"));
			for (Element child : XMLParser.getChildren(item, null)) {
				if (child.getTagName().equals("Permission")) {
					Permission permission = new Permission();
					// The text is trimmed before parsing, so " 12 " gives 12. A non-numeric text
					// throws NumberFormatException out of getLessons before the list is replaced
					// or the save thread starts.
					permission.setPermissionNum(Integer.parseInt(child.getTextContent().trim()));
					lesson.getPermissions().add(permission);
				} else if (child.getTagName().equals("Resource")) {
					Resource resource = new Resource();
					resource.setId(XMLParser.getChildText(child, "Id"));
					// The lesson id is taken from the parent lesson, because no lesson id is read
					// from the Resource element itself.
					resource.setLessonId(lesson.getLessonId());
					resource.setTitle(XMLParser.getChildText(child, "Title"));
					resource.setUrl(XMLParser.getChildText(child, "Url"));
					resource.setType(XMLParser.getChildText(child, "Type"));
					resource.setResourceTypeID(XMLParser.getChildText(child, "ResourceTypeID"));
					resource.setLearnObjectRefID(XMLParser.getChildText(child, "LearnObjectRefID"));
					resource.setDescription(XMLParser.getChildText(child, "Description"));
					// True only for the text true in any letter case; a missing element or any
					// other text gives false.
					resource.setDownload("true".equalsIgnoreCase(XMLParser.getChildText(child, "Download")));
					lesson.getResources().add(resource);
				}
			}
			list.add(lesson);
		}
		return list;
	}

	/**
	 * Re-creates the lesson, resource and permission tables and writes the lessons into them.
	 */
	private void saveLessons(ArrayList<Lesson> list) {
		// The reCreateTable calls run before beginTransaction, so they sit outside the transaction
		// that guards the inserts.
		DataBaseHelper helper = new DataBaseHelper(context);
		helper.reCreateTable("lesson");
		helper.reCreateTable("resource");
		helper.reCreateTable("permission");
		SQLiteDatabase db = helper.getWritableDatabase();
		// All inserts share one transaction. If an insert throws, endTransaction runs without
		// setTransactionSuccessful and the inserted rows are rolled back.
		db.beginTransaction();
		try {
			for (Lesson lesson : list) {
				ContentValues values = new ContentValues();
				values.put("lesson_id", lesson.getLessonId());
				values.put("title", lesson.getTitle());
				values.put("creator_name", lesson.getCreatorName());
				values.put("creator_puid", lesson.getCreatorPUID());
				values.put("lesson_mode", lesson.getLessonMode());
				values.put("duration", lesson.getDuration());
				values.put("description", lesson.getDescription());
				db.insert("lesson", null, values);
				for (Permission permission : lesson.getPermissions()) {
					values = new ContentValues();
					values.put("lesson_id", lesson.getLessonId());
					values.put("num", permission.getPermissionNum());
					db.insert("permission", null, values);
				}
				for (Resource resource : lesson.getResources()) {
					values = new ContentValues();
					values.put("lesson_id", lesson.getLessonId());
					values.put("resource_id", resource.getId());
					values.put("title", resource.getTitle());
					values.put("url", resource.getUrl());
					values.put("type", resource.getType());
					values.put("type_id", resource.getResourceTypeID());
					values.put("object_ref_id", resource.getLearnObjectRefID());
					values.put("description", resource.getDescription());
					// The boolean is stored as 1 or 0, which readResources turns back into a
					// boolean by comparing with 1.
					values.put("download", resource.isDownload());
					db.insert("resource", null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			helper.close();
		}
	}

	/**
	 * Reads the saved mobile projects (isMP) or the other lessons, with their permissions and
	 * resources in saved order.
	 */
	public ArrayList<Lesson> readLessonOrMpFromDB(boolean isMP) {
		ArrayList<Lesson> list = new ArrayList<Lesson>();
		DataBaseHelper helper = new DataBaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			Cursor cursor = db.query("lesson", null, null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				// Example: with isMP true, a row whose mode is MobileProject matches
				// case-insensitively and is read. A row with a null mode compares as false and is
				// read only when isMP is false.
				String mode = cursor.getString(cursor.getColumnIndexOrThrow("lesson_mode"));
				// mobile projects only when isMP, the other lessons otherwise
				if ("mobileproject".equalsIgnoreCase(mode) != isMP) {
					continue;
				}
				Lesson lesson = new Lesson();
				lesson.setLessonId(cursor.getString(cursor.getColumnIndexOrThrow("lesson_id")));
				lesson.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				lesson.setCreatorName(cursor.getString(cursor.getColumnIndexOrThrow("creator_name")));
				lesson.setCreatorPUID(cursor.getString(cursor.getColumnIndexOrThrow("creator_puid")));
				lesson.setLessonMode(mode);
				lesson.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
				lesson.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
				// Both child queries reuse the open database while the lesson cursor is still
				// open.
				readPermissions(db, lesson);
				readResources(db, lesson);
				list.add(lesson);
			}
			cursor.close();
		} finally {
			// The database and helper are closed even if a query throws; in that case the
			// exception propagates and no list is returned.
			db.close();
			helper.close();
		}
		return list;
	}

	private void readPermissions(SQLiteDatabase db, Lesson lesson) {
		// Only the num column is requested, so column 0 of the cursor is num. Rows come back
		// ordered by _id.
		Cursor cursor = db.query("permission", new String[] { "num" }, "lesson_id = ?",
				new String[] { lesson.getLessonId() }, null, null, "_id");
		while (cursor.moveToNext()) {
			Permission permission = new Permission();
			permission.setPermissionNum(cursor.getInt(0));
			lesson.getPermissions().add(permission);
		}
		cursor.close();
	}

	private void readResources(SQLiteDatabase db, Lesson lesson) {
		Cursor cursor = db.query("resource", null, "lesson_id = ?",
				new String[] { lesson.getLessonId() }, null, null, "_id");
		while (cursor.moveToNext()) {
			Resource resource = new Resource();
			resource.setId(cursor.getString(cursor.getColumnIndexOrThrow("resource_id")));
			// The id is taken from the lesson rather than the row; the query's filter makes both
			// the same.
			resource.setLessonId(lesson.getLessonId());
			resource.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			resource.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
			resource.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
			resource.setResourceTypeID(cursor.getString(cursor.getColumnIndexOrThrow("type_id")));
			resource.setLearnObjectRefID(cursor.getString(cursor.getColumnIndexOrThrow("object_ref_id")));
			resource.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
			// saveLessons writes no status or progress flags, so resources read here have a null
			// status and downloading and completed both false.
			resource.setDownload(cursor.getInt(cursor.getColumnIndexOrThrow("download")) == 1);
			lesson.getResources().add(resource);
		}
		cursor.close();
	}
}
