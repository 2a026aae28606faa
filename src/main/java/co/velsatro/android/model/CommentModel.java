/*
 * Adds comment and author fields to SoundModel's sound fields, so a comment is Serializable and
 * playable like an item. The fixed serialVersionUID lets serialized forms read back across
 * compatible field changes.
 */
package co.velsatro.android.model;

/**
 * A voice comment on an item.
 */
public class CommentModel extends SoundModel {
	private static final long serialVersionUID = 1L;

	private long commentId;
	private int userId;
	private String userName;
	private String userImage;
	private String pubTime;
	private boolean hasNextPage;

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}

	@Override
	public String toString() {
		// Ends with SoundModel's own toString, so the log line shows the sound fields too;
		// userImage and hasNextPage are left out.
		return "CommentModel[commentId=" + commentId + ", userId=" + userId + ", userName="
				+ userName + ", pubTime=" + pubTime + ", " + super.toString() + "]";
	}
}
