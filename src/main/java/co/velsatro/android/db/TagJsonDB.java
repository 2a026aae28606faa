/*
 * Base helper for the per-tag reply caches: each subclass picks a database file and table, and all
 * share a two-column table keyed by tag id. Reads look up the tag id currently kept in
 * UserSharePrefUtil, while writes take the tag id from the caller. A reply written for another tag
 * therefore shows up only once that tag becomes current.
 */
package co.velsatro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A reply text kept on the device, one row per tag id (the base of CategoryDB and TopicDB).
 */
abstract class TagJsonDB extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String COL_TAG_ID = "tag_id";
	private static final String COL_JSON = "json";

	/**
	 * Package-visible so the subclasses' getInstance can compare it with the caller's application
	 * context.
	 */
	final Context context;
	private final String table;

	TagJsonDB(Context context, String dbName, String table) {
		super(context, dbName, null, DB_VERSION);
		this.context = context;
		this.table = table;
	}

	static Context appContext(Context context) {
		// Falls back to the given context when it returns no application context.
		return context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tag_id primary key makes writeJson's CONFLICT_REPLACE keep one row per tag.
		db.execSQL("CREATE TABLE " + table + " (" + COL_TAG_ID + " INTEGER PRIMARY KEY, "
				+ COL_JSON + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	/**
	 * The reply stored under the current tag id (see UserSharePrefUtil.getTagId), or null.
	 */
	synchronized String readJson() {
		int tagId = UserSharePrefUtil.getInstance(context).getTagId(context);
		Cursor cursor = getReadableDatabase().query(table, new String[] { COL_JSON },
				COL_TAG_ID + " = ?", new String[] { String.valueOf(tagId) }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the reply under the tag id, replacing any earlier one.
	 */
	synchronized void writeJson(int tagId, String json) {
		ContentValues values = new ContentValues();
		values.put(COL_TAG_ID, tagId);
		values.put(COL_JSON, json);
		getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
