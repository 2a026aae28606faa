/*
 * Holds one app user: the backend's id and name, which only the two-argument constructor sets,
 * plus the Weibo id, nickname and image, each with its own setter. toString lists every field
 * except the image.
 */
package co.velsatro.android.model;

/**
 * The app user (id and name from the backend) and the Weibo account data.
 */
public class UserModel {
	private int userId;
	private String userName;
	private String weiboId;
	private String weiboNick;
	private String weiboImg;

	/**
	 * The no-argument form leaves userId at 0 and every string null until the setters run.
	 */
	public UserModel() {
	}

	public UserModel(int userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public int getUserId() {
		return userId;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(String weiboId) {
		this.weiboId = weiboId;
	}

	public String getWeiboNick() {
		return weiboNick;
	}

	public void setWeiboNick(String weiboNick) {
		this.weiboNick = weiboNick;
	}

	public String getWeiboImg() {
		return weiboImg;
	}

	public void setWeiboImg(String weiboImg) {
		this.weiboImg = weiboImg;
	}

	@Override
	public String toString() {
		return "UserModel[userId=" + userId + ", userName=" + userName + ", weiboId=" + weiboId
				+ ", weiboNick=" + weiboNick + "]";
	}
}
