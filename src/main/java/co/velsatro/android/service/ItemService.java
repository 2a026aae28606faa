/*
 * Declares the item operations the app uses: paged listing of all, hot, category, topic, user and
 * collected items, keyword search, local favorites, likes, sharing, collecting and commenting.
 * Paged queries take a page number and a page size, and most also take the last id already seen.
 * In the implementation shown, successful first-page results of several lists are kept in a
 * preference cache, and queryCacheItemList reads them back.
 */
package co.velsatro.android.service;

import co.velsatro.android.model.CollectModel;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemModel;

import java.util.List;

public interface ItemService {
	public List<ItemModel> queryAllItemList(long lastId, int page, int pageSize);

	public List<ItemModel> queryHotItemList(int page, int pageSize);

	public List<ItemModel> queryMyFavoriteItemList();

	public List<ItemModel> queryUserItems(long userId, long lastId,
			int page, int pageSize);

	public List<ItemModel> queryTopicItems(long topicId, long lastId,
			int page, int pageSize);

	public List<ItemModel> queryCategoryItemList(int ctgId, long lastId,
			int page, int pageSize);

	public List<ItemModel> searchAllItems(String keywords, String userName,
			int page, int pageSize);

	/**
	 * In the implementation shown, the returned int comes from the local favorites store, not from
	 * the server.
	 */
	public int likeItem(ItemModel itemModel);

	public int unLikeItem(ItemModel itemModel);

	public boolean isMyFavoriteItem(int itemId);

	public boolean shareItem(int itemId);

	public boolean isFavor();

	List<ItemModel> queryCollectItemList(long lastId, int page,
			int pageSize);

	public List<ItemModel> queryCtgCollectItems(int ctgId, long lastId,
			int page, int pageSize);

	public List<ItemModel> searchCollectItems(String key, String uname, int pg,
			int pgSize);

	public CollectModel collectReg(int type);

	public boolean collectItem(long iid, int ct, String name,
			String soundUrl, int soundTime);

	public boolean commentItem(int itemId, String comment, int soundTime);

	public List<ItemModel> queryCacheItemList(int itemType, int categoryId);

	public List<CommentModel> getComment(int itemId, int page, int pageSize);

}
