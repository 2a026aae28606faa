/*
 * Stores one row per cache id holding the selected position and the item list's serialized bytes,
 * using FavoriteItemDB's toBytes and fromBytes. A write replaces the row for its id, and a read
 * rebuilds an ItemCacheModel or returns null. Methods are synchronized and getInstance keeps one
 * helper per application context, closing the old one when the context changes.
 */
package co.velsatro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.velsatro.android.model.ItemCacheModel;
import co.velsatro.android.model.ItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The list pages the list fragments save (id, first visible position, items), one row per
 * cache id.
 */
public class ItemCacheDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "velsatro_item_cache.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "item_cache";
	private static final String COL_ID = "id";
	private static final String COL_SELECTED_ID = "selected_id";
	private static final String COL_LIST = "list";

	private static ItemCacheDB instance;

	private final Context context;

	private ItemCacheDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized ItemCacheDB getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new ItemCacheDB(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so CONFLICT_REPLACE in addOrUpdateItemCache overwrites the row
		// for that id.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, "
				+ COL_SELECTED_ID + " INTEGER, " + COL_LIST + " BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DB_VERSION runs this and discards all saved pages.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Stores the page under its id, replacing any earlier one. A null list is stored as none.
	 */
	public synchronized void addOrUpdateItemCache(ItemCacheModel itemCacheModel) {
		List<ItemModel> list = itemCacheModel.getList();
		ContentValues values = new ContentValues();
		values.put(COL_ID, itemCacheModel.getId());
		values.put(COL_SELECTED_ID, itemCacheModel.getSelectedId());
		// Copying into an ArrayList hands toBytes a Serializable list whatever List type the
		// caller passed, and the copy takes the list as it is at this moment.
		values.put(COL_LIST, list == null ? null : FavoriteItemDB
				.toBytes(new ArrayList<ItemModel>(list)));
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The page stored under id, or null when none is stored.
	 */
	@SuppressWarnings("unchecked")
	public synchronized ItemCacheModel getItemCache(int id) {
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { COL_SELECTED_ID, COL_LIST }, COL_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			ItemCacheModel itemCacheModel = new ItemCacheModel();
			itemCacheModel.setId(id);
			itemCacheModel.setSelectedId(cursor.getInt(0));
			// The list comes back null when the column is null, when the bytes no longer read, or
			// when they hold something other than a List; the selected position is still returned.
			Object list = cursor.isNull(1) ? null : FavoriteItemDB.fromBytes(cursor.getBlob(1));
			itemCacheModel.setList(list instanceof List ? (List<ItemModel>) list : null);
			return itemCacheModel;
		} finally {
			cursor.close();
		}
	}
}
