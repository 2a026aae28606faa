/*
 * Declares posting a comment on an item and reading an item's comments one page at a time.
 */
package co.velsatro.android.service;

import co.velsatro.android.model.CommentModel;

import java.util.List;

public interface CommentService {
	public boolean addComment(String commentContent, int itemId);

	public List<CommentModel> queryItemCommentList(int itemId, int page,
			int pageSize);

}
