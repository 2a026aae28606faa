/*
 * Posts comments and reads pages of an item's comments through the comment REST requester. The
 * returned JSON is converted with the comment adapter.
 */
package co.velsatro.android.service.impl;

import android.content.Context;

import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.restful.api.CommentRestfulApiRequester;
import co.velsatro.android.service.CommentService;
import co.velsatro.android.service.impl.adapter.CommentModelJsonAdapter;

import java.util.List;

public class CommentServiceImpl implements CommentService {
	private Context context;

	public CommentServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public boolean addComment(String commentContent, int itemId) {
		// The author id and name are read from stored preferences, not passed in by the caller.
		// They are sent with the comment text and the item id.
		int userId = UserSharePrefUtil.getInstance(context).getUserId();
		String userName = UserSharePrefUtil.getInstance(context).getUserName();
		String json = CommentRestfulApiRequester.addComment(userId, userName,
				commentContent, itemId, context);
		return CommentModelJsonAdapter.convertAddCommentJson(json);
	}

	/**
	 * 查询条目评论列表
	 */
	@Override
	public List<CommentModel> queryItemCommentList(int itemId, int page,
			int pageSize) {
		// Page and page size go to the server unchanged, and nothing is cached locally.
		String json = CommentRestfulApiRequester.queryItemComments(
				itemId, page, pageSize, context);
		return CommentModelJsonAdapter.convertCommentsJson(json);
	}

}
