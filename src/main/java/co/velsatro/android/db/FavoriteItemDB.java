/*
 * Keeps one row per liked item id in a SQLite table, holding the like time and the item's
 * Java-serialized bytes. Writes replace by item id, and reads deserialize every row and mark it
 * liked. The static toBytes and fromBytes are shared with ItemCacheDB. Instance methods are
 * synchronized and getInstance keeps one helper per application context, so calls from several
 * threads run one at a time.
 */
package co.velsatro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.velsatro.android.model.ItemModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items liked on this device. Each row keeps the whole item (its serialized form) so that
 * the favourites list can be shown again without the network.
 */
public class FavoriteItemDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "velsatro_favorite.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "favorite_item";
	private static final String COL_ID = "_id";
	private static final String COL_ITEM_ID = "item_id";
	private static final String COL_LIKE_TIME = "like_time";
	private static final String COL_ITEM = "item";

	private static FavoriteItemDB instance;

	/**
	 * Kept only so getInstance can tell whether a caller's application context differs from the
	 * one this helper was opened with.
	 */
	private final Context context;

	private FavoriteItemDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized FavoriteItemDB getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new FavoriteItemDB(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE item_id is what lets the CONFLICT_REPLACE inserts below overwrite an item's
		// row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_ITEM_ID
				+ " INTEGER NOT NULL UNIQUE, " + COL_LIKE_TIME + " INTEGER NOT NULL, "
				+ COL_ITEM + " BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DB_VERSION runs this and discards every stored favourite.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Stores the item as liked now. Returns the number of already-stored rows it replaced: 1 when
	 * the item was stored before, 0 when it is new.
	 */
	public synchronized int addOrUpdateFavoriteItem(ItemModel itemModel) {
		int itemId = itemModel.getItemId().intValue();
		// Checked before the write, since after the REPLACE the row always exists.
		int updated = isMyFavoriteItem(itemId) ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put(COL_ITEM_ID, itemId);
		values.put(COL_LIKE_TIME, System.currentTimeMillis());
		values.put(COL_ITEM, toBytes(itemModel));
		// REPLACE drops the old row and inserts a new one, so the new row sorts as the newest.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return updated;
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public synchronized int deleteFavoriteItem(ItemModel itemModel) {
		// Matches by item id only, so a repeat call returns 0 rather than failing.
		return getWritableDatabase().delete(TABLE, COL_ITEM_ID + " = ?",
				new String[] { String.valueOf(itemModel.getItemId().intValue()) });
	}

	public synchronized boolean isMyFavoriteItem(int itemId) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COL_ITEM_ID },
				COL_ITEM_ID + " = ?", new String[] { String.valueOf(itemId) }, null, null,
				null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The liked items, newest like first, each marked as liked. Never null.
	 */
	public synchronized List<ItemModel> getFavoriteItems() {
		List<ItemModel> list = new ArrayList<ItemModel>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COL_ITEM }, null,
				null, null, null, COL_LIKE_TIME + " DESC, " + COL_ID + " DESC");
		try {
			while (cursor.moveToNext()) {
				Object obj = fromBytes(cursor.getBlob(0));
				// fromBytes returns null for unreadable rows and instanceof is false for null, so
				// such rows are skipped instead of ending the list.
				if (obj instanceof ItemModel) {
					ItemModel itemModel = (ItemModel) obj;
					// The flag is set here on read, so the stored bytes need not carry it.
					itemModel.setLike(true);
					list.add(itemModel);
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Whether this device already holds liked items.
	 */
	public synchronized boolean isFavor() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			// COUNT(*) always yields one row, so moveToFirst is true and the answer rests on the
			// count being above 0.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Java serialization of a model, null for null.
	 */
	static byte[] toBytes(Serializable obj) {
		if (obj == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			// Writing to an in-memory stream touches no disk, so an IOException here comes from a
			// member that cannot be serialized; it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads back what toBytes wrote; null for null or for bytes that no longer read.
	 */
	static Object fromBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
