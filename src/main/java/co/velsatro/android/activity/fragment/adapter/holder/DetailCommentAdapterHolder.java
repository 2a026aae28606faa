/*
 * Plain getter and setter pairs over five row views; the holder never looks up or creates views
 * itself, so a getter returns exactly what the adapter last stored.
 */
package co.velsatro.android.activity.fragment.adapter.holder;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.velsatro.android.ui.control.ImageProgressBar;

/**
 * Keeps the views of one comment row of DetailCommentAdapter after a single lookup. Every field is
 * null until its setter is called.
 */
public class DetailCommentAdapterHolder {

	private ImageView userIcon;
	private TextView userName;
	private TextView time;
	private ImageButton playBtn;
	private ImageProgressBar playProbar;

	public ImageView getUserIcon() {
		return userIcon;
	}

	/**
	 * Setters only store the reference; calling one again for a recycled row replaces the view it
	 * held.
	 */
	public void setUserIcon(ImageView userIcon) {
		this.userIcon = userIcon;
	}

	public TextView getUserName() {
		return userName;
	}

	public void setUserName(TextView userName) {
		this.userName = userName;
	}

	public TextView getTime() {
		return time;
	}

	public void setTime(TextView time) {
		this.time = time;
	}

	public ImageButton getPlayBtn() {
		return playBtn;
	}

	public void setPlayBtn(ImageButton playBtn) {
		this.playBtn = playBtn;
	}

	public ImageProgressBar getPlayProbar() {
		return playProbar;
	}

	public void setPlayProbar(ImageProgressBar playProbar) {
		this.playProbar = playProbar;
	}
}
