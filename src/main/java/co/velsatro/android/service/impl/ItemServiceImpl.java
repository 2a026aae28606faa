/*
 * Implements item queries by calling the item REST requester and turning the returned JSON into
 * ItemModel lists with the item adapter. Successful first-page responses of the all, hot, category
 * and collected lists are stored in a preference cache keyed by two integers. queryCacheItemList
 * reads those entries back. Favorites live in a local database: like and unlike update it at once
 * and notify the server on a background thread. Ids above 100000000 have that amount subtracted
 * before they reach the collect endpoints.
 */
package co.velsatro.android.service.impl;

import android.content.Context;

import co.velsatro.android.db.CtgItemSharePrefUtil;
import co.velsatro.android.db.FavoriteItemDB;
import co.velsatro.android.model.CollectModel;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.restful.api.ItemRestfulApiRequester;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.impl.adapter.CommentModelJsonAdapter;
import co.velsatro.android.service.impl.adapter.ItemModelJsonAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemServiceImpl implements ItemService {
	private Context context;

	public ItemServiceImpl(Context context) {
		this.context = context;
	}

	/**
	 * Type 4 is served from the favorites database. Every other type reads the JSON cached under
	 * (itemType, categoryId) and gives an empty list when nothing is stored. Example: a page-1
	 * call to queryCategoryItemList with category 7 stores its JSON under (3, 7), so
	 * queryCacheItemList(3, 7) later returns that page.
	 */
	@Override
	public List<ItemModel> queryCacheItemList(int itemType, int categoryId) {
		List<ItemModel> itemList;
		if (itemType == 4) {
			itemList = queryMyFavoriteItemList();
		} else {
			CtgItemSharePrefUtil ctgItemSharePrefUtil = CtgItemSharePrefUtil
					.getInstance(context);
			String json = ctgItemSharePrefUtil.getItemListJson(itemType,
					categoryId);

			if (json == null) {
				itemList = new ArrayList<ItemModel>();
			} else {
				itemList = ItemModelJsonAdapter.convertItemsJson(context, json,
						false);
			}
		}
		return itemList;
	}

	/**
	 * Only page 1 is cached, and only when isJsonRight accepts the response, so a failed or empty
	 * fetch never overwrites the last good copy. The JSON is converted and returned whether or not
	 * it passed that check.
	 */
	@Override
	public List<ItemModel> queryAllItemList(long lastId, int page,
			int pageSize) {
		String json = ItemRestfulApiRequester.queryAllItems(lastId, page,
				pageSize, context);
		// 缓存null不可取，为了获取不到的情况。
		if (page == 1 && isJsonRight(json)) {
			CtgItemSharePrefUtil ctgItemSharePrefUtil = CtgItemSharePrefUtil
					.getInstance(context);
			ctgItemSharePrefUtil.updateItemListJson(1, 0, json);
		}
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	/**
	 * Follows the same caching rule as queryAllItemList, stored under (2, 0).
	 */
	@Override
	public List<ItemModel> queryHotItemList(int page, int pageSize) {
		String json = ItemRestfulApiRequester
				.queryHotItems(page, pageSize, context);
		if (page == 1 && isJsonRight(json)) {
			CtgItemSharePrefUtil.getInstance(context).updateItemListJson(
					2, 0, json);
		}
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	/**
	 * A lastId above 100000000 is reduced by that amount before the request, so 100000042 is sent
	 * as 42 while 42 is sent unchanged. The first page is cached under (5, 0), and conversion
	 * passes true to the adapter.
	 */
	@Override
	public List<ItemModel> queryCollectItemList(long lastId, int page,
			int pageSize) {
		String json = ItemRestfulApiRequester.queryCollectItems(
				(lastId > 100000000 ? lastId - 100000000
						: lastId), page, pageSize, context);
		if (page == 1 && isJsonRight(json)) {
			CtgItemSharePrefUtil.getInstance(context).updateItemListJson(
					5, 0, json);
		}
		return ItemModelJsonAdapter.convertItemsJson(context, json, true);
	}

	/**
	 * Applies the same lastId reduction and writes the same (5, 0) cache entry as
	 * queryCollectItemList. The category is sent to the server but is not part of the cache key.
	 */
	@Override
	public List<ItemModel> queryCtgCollectItems(int ctg, long lastId,
			int page, int pageSize) {
		String json = ItemRestfulApiRequester.queryCtgCollectItems(
				ctg,
				(lastId > 100000000 ? lastId - 100000000
						: lastId), page, pageSize, context);
		if (page == 1 && isJsonRight(json)) {
			CtgItemSharePrefUtil.getInstance(context).updateItemListJson(
					5, 0, json);
		}
		return ItemModelJsonAdapter.convertItemsJson(context, json, true);
	}

	// ----------------------------------------------------------
	@Override
	public List<ItemModel> queryUserItems(long userId, long lastId, int page,
			int pageSize) {
		// User, topic and search results are converted without being cached, so queryCacheItemList
		// never returns them.
		String json = ItemRestfulApiRequester.queryUserItems(userId, lastId,
				page, pageSize, context);
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	@Override
	public List<ItemModel> queryTopicItems(long topicId, long lastId, int page,
			int pageSize) {
		String json = ItemRestfulApiRequester.queryTopicItems(topicId, lastId,
				page, pageSize, context);
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	/**
	 * Cached per category under (3, categoryId), so each category keeps its own first page.
	 */
	@Override
	public List<ItemModel> queryCategoryItemList(int categoryId,
			long lastId, int page, int pageSize) {
		String json = ItemRestfulApiRequester.queryCtgItems(categoryId,
				lastId, page, pageSize, context);
		if (page == 1 && isJsonRight(json)) {
			CtgItemSharePrefUtil.getInstance(context).updateItemListJson(
					3, categoryId, json);
		}
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	/**
	 * Reads straight from the local favorites database, with no network call.
	 */
	@Override
	public List<ItemModel> queryMyFavoriteItemList() {
		return FavoriteItemDB.getInstance(context).getFavoriteItems();
	}

	@Override
	public List<ItemModel> searchAllItems(String keywords, String userName,
			int page, int pageSize) {
		String json = ItemRestfulApiRequester.searchAllItems(keywords,
				userName, page, pageSize, context);
		return ItemModelJsonAdapter.convertItemsJson(context, json, false);
	}

	/**
	 * Like the other collected lists, collected search results are converted with the adapter flag
	 * set to true.
	 */
	@Override
	public List<ItemModel> searchCollectItems(String keywords, String userName,
			int page, int pageSize) {
		String json = ItemRestfulApiRequester.searchCollectItems(keywords,
				userName, page, pageSize, context);
		return ItemModelJsonAdapter.convertItemsJson(context, json, true);
	}

	/**
	 * The server is told about the like only when the local add-or-update returns a value below 1.
	 * That request runs on a new thread whose outcome is ignored, and the method returns the local
	 * result at once. Example: item id 100000007 goes to likeCollectItem as 7, while item id 7
	 * goes to likeItem unchanged.
	 */
	@Override
	public int likeItem(final ItemModel itemModel) {
		int rc = FavoriteItemDB.getInstance(context).addOrUpdateFavoriteItem(
				itemModel);
		if (rc < 1) {
			new Thread() {
				@Override
				public void run() {
					// 收藏数据
					if (itemModel.getItemId().intValue() > 100000000) {
						ItemRestfulApiRequester.likeCollectItem(itemModel
								.getItemId().intValue() - 100000000, context);
					} else {
						ItemRestfulApiRequester.likeItem(itemModel.getItemId(),
								context);
					}
				}
			}.start();
		}
		return rc;
	}

	/**
	 * Unlike likeItem, this starts the server request on every call, whatever the local delete
	 * returned. The same 100000000 reduction decides whether the collect endpoint is used.
	 */
	@Override
	public int unLikeItem(final ItemModel itemModel) {
		int rc = FavoriteItemDB.getInstance(context).deleteFavoriteItem(
				itemModel);
		// 实时
		new Thread() {
			@Override
			public void run() {
				if (itemModel.getItemId().intValue() > 100000000) {
					ItemRestfulApiRequester.unlikeCollectItem(itemModel
							.getItemId().intValue() - 100000000, context);
				} else {
					ItemRestfulApiRequester.unLikeItem(itemModel.getItemId(),
							context);
				}
			}
		}.start();
		return rc;
	}

	@Override
	public boolean isMyFavoriteItem(int itemId) {
		return FavoriteItemDB.getInstance(context).isMyFavoriteItem(itemId);
	}

	/**
	 * Success is decided by the adapter's reading of the response code, as it is in collectItem
	 * and commentItem.
	 */
	@Override
	public boolean shareItem(int itemId) {
		String json = ItemRestfulApiRequester.shareItem(itemId, context);
		return ItemModelJsonAdapter.convertRcJson(json);
	}

	/**
	 * Accepts a response only if it is non-null, not blank, not an empty JSON object and not the
	 * connection failure sentinel. It is used only to decide whether a first page may be cached.
	 */
	private boolean isJsonRight(String json) {
		return json != null && !json.trim().equals("") && !json.equals("{}")
				&& !json.equals("connection_fail");
	}

	@Override
	public boolean isFavor() {
		return FavoriteItemDB.getInstance(context).isFavor();
	}

	/**
	 * Registers a collect of the given type on the server and returns the CollectModel parsed from
	 * the reply.
	 */
	@Override
	public CollectModel collectReg(int type) {
		String json = ItemRestfulApiRequester.collectReg(type, context);
		return ItemModelJsonAdapter.covertCollectJson(json);
	}

	@Override
	public boolean collectItem(long iid, int ct, String name,
			String soundUrl, int soundTime) {
		String json = ItemRestfulApiRequester.collectItem(iid, ct,
				name, soundUrl, soundTime, context);
		return ItemModelJsonAdapter.convertRcJson(json);
	}

	@Override
	public boolean commentItem(int itemId, String comment, int soundTime) {
		String json = ItemRestfulApiRequester.commentItem(itemId, comment,
				soundTime, context);
		return ItemModelJsonAdapter.convertRcJson(json);
	}

	/**
	 * 查询评论列表
	 */
	@Override
	public List<CommentModel> getComment(int itemId, int page,
			int pageSize) {
		// Parsed with the same comment adapter that CommentServiceImpl uses for its comment pages.
		String json = ItemRestfulApiRequester.queryComment(itemId, page,
				pageSize, context);
		return CommentModelJsonAdapter.convertCommentsJson(json);
	}

}
