/*
 * Plain holder that ItemCacheDB writes and rebuilds. list may be null; ItemCacheDB stores that as
 * no list and also returns null when the saved bytes no longer read.
 */
package co.velsatro.android.model;

import java.util.List;

/**
 * A list page saved on the device: the cache id, the first visible position and the items.
 */
public class ItemCacheModel {
	private int id;
	private int selectedId;
	private List<ItemModel> list;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}

	public List<ItemModel> getList() {
		return list;
	}

	public void setList(List<ItemModel> list) {
		this.list = list;
	}
}
