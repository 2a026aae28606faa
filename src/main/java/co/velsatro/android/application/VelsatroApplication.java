/*
 * Holds one item list per list type in the Application object, so it lasts as long as the process
 * and is shared by every screen.
 */
package co.velsatro.android.application;

import android.app.Application;

import co.velsatro.android.model.ItemModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per list type, the items of the list that was tapped last, so that the detail screen
 * pages through that list.
 */
public class VelsatroApplication extends Application {
	private final Map<Integer, List<ItemModel>> itemLists = new HashMap<Integer, List<ItemModel>>();

	/**
	 * The items kept for this list type; an empty list when none.
	 */
	public List<ItemModel> getItemList(int type) {
		List<ItemModel> list = itemLists.get(type);
		// A missing type yields a new empty list that is not stored, so adding to it keeps
		// nothing.
		return list != null ? list : new ArrayList<ItemModel>();
	}

	/**
	 * Keeps a copy of the list (the same ItemModel objects) under this list type.
	 */
	public void updateItemList(int type, List<ItemModel> list) {
		itemLists.put(type, list != null ? new ArrayList<ItemModel>(list)
				: new ArrayList<ItemModel>());
	}
}
