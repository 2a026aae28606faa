package co.velsatro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The topics' reply text kept on the device, one row per tag id.
 */
public class TopicDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "velsatro_topic.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "topic";
	private static final String COL_TAG_ID = "tag_id";
	private static final String COL_JSON = "json";

	private static TopicDB instance;

	private final Context context;

	private TopicDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized TopicDB getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new TopicDB(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_TAG_ID + " INTEGER PRIMARY KEY, "
				+ COL_JSON + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * The reply stored under the current tag id (see UserSharePrefUtil.getTagId), or null.
	 */
	public synchronized String getTopicsJson() {
		int tagId = UserSharePrefUtil.getInstance(context).getTagId(context);
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COL_JSON },
				COL_TAG_ID + " = ?", new String[] { String.valueOf(tagId) }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the topics' reply under the tag id, replacing any earlier one.
	 */
	public synchronized void addOrUpdateTopics(int tagId, String json) {
		ContentValues values = new ContentValues();
		values.put(COL_TAG_ID, tagId);
		values.put(COL_JSON, json);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
