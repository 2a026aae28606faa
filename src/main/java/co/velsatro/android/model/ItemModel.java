/*
 * Carries one product's fields plus the sound fields from SoundModel. FavoriteItemDB and
 * ItemCacheDB store it in Java-serialized form, so renaming or retyping a field changes what
 * earlier stored bytes read back as. The fixed serialVersionUID keeps compatible changes readable.
 */
package co.velsatro.android.model;

import java.util.List;

/**
 * A product as the lists and the detail screen show it. Collected items carry ids offset by
 * 100000000.
 */
public class ItemModel extends SoundModel {
	private static final long serialVersionUID = 1L;

	private int itemId;
	private long itemIid;
	private String title;
	private String imgUrl;
	/**
	 * Kept as a double so a fractional ratio survives; it is 0 when never set.
	 */
	private double imgRatio;
	private int shares;
	private int likes;
	private String outerUrl;
	private String price;
	private int categoryId;
	private long userId;
	private String userName;
	private String userImage;
	/**
	 * Serialized with the item, so the list put here must itself be Serializable, or toBytes
	 * throws.
	 */
	private List<CommentModel> commentList;
	/**
	 * Set to true by FavoriteItemDB for every item it reads back.
	 */
	private boolean like;
	private boolean hasNextPage;

	/**
	 * Boxes the int field, so the result is never null and callers can call intValue on it.
	 */
	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setItemIid(long itemIid) {
		this.itemIid = itemIid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public double getImgRatio() {
		return imgRatio;
	}

	public void setImgRatio(double imgRatio) {
		this.imgRatio = imgRatio;
	}

	public int getShares() {
		return shares;
	}

	public void setShares(int shares) {
		this.shares = shares;
	}

	/**
	 * Also boxed from an int, so never null.
	 */
	public Integer getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public String getOuterUrl() {
		return outerUrl;
	}

	public void setOuterUrl(String outerUrl) {
		this.outerUrl = outerUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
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

	public List<CommentModel> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<CommentModel> commentList) {
		this.commentList = commentList;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public boolean isHasNextPage() {
		return hasNextPage;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}

	@Override
	public String toString() {
		// Leaves out the URLs, price, user fields and comment list, and ends with SoundModel's
		// toString.
		return "ItemModel[itemId=" + itemId + ", itemIid=" + itemIid + ", title=" + title
				+ ", categoryId=" + categoryId + ", likes=" + likes + ", shares=" + shares
				+ ", like=" + like + ", " + super.toString() + "]";
	}
}
