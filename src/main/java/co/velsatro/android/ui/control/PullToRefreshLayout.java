/*
 * A header view that inflates a layout holding a label, an arrow image, a progress indicator and a
 * note, and switches them between pull, release and refreshing states as a caller drives it. The
 * arrow flips through two 200 ms rotations that stay at their end angle, so each state change
 * clears the running one first. A second group of methods keeps the arrow hidden and only toggles
 * the label and progress indicator.
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velsatro.android.R;

public class PullToRefreshLayout extends LinearLayout {
	
	private TextView headerLabel;
	private TextView noteLabel;
	private ImageProgressBar headerProgress;
	private ImageView headerImage;

	private Animation rotateAnimation;
	private Animation resetRotateAnimation;

	private String releaseLabel;
	private String pullLabel;
	private String refreshingLabel;

	private static final int DEFAULT_ANIMATION_DURATION = 200;

	public PullToRefreshLayout(Context context, int mode, String releaseLabel,
			String pullLabel, String refreshingLabel) {

		super(context);

		// Inflating with this as root attaches the layout to this view and returns this, so the
		// lookups below search the inflated children.
		final View header = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this);
		headerLabel = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ImageProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		// Stopped here so the indicator does not run until refreshing or bottomRefreshing starts
		// it.
		headerProgress.stop();

		noteLabel = (TextView) header.findViewById(R.id.pull_to_refresh_note);

		final Interpolator interpolator = new LinearInterpolator();
		// Pivots at 0.5 of the image's own width and height so the arrow turns in place;
		// fill-after holds it at -180 once done.
		rotateAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(DEFAULT_ANIMATION_DURATION);
		rotateAnimation.setFillAfter(true);

		// Starts at -180, the angle rotateAnimation leaves the arrow at, so flipping back has no
		// jump.
		resetRotateAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		resetRotateAnimation.setInterpolator(interpolator);
		resetRotateAnimation.setDuration(DEFAULT_ANIMATION_DURATION);
		resetRotateAnimation.setFillAfter(true);

		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;

		switch (mode) {
		case 2:
			headerImage
					.setImageResource(R.drawable.pull_down_refresh_arrow);
			break;
		default:
			headerImage.setImageResource(R.drawable.pull_down_refresh_arrow);
			break;
		}
	}

	public void reset(String note) {

		headerLabel.setText(pullLabel);
		// A null note leaves the note label's visibility and text as they were.
		if(note!=null) {
			noteLabel.setVisibility(View.VISIBLE);
			noteLabel.setText(note);
		}
		headerImage.setVisibility(View.VISIBLE);
		headerProgress.hide();
	}

	public void pullToRefresh(boolean isBack) {
		
		// Only when isBack is true does the arrow rotate back to 0; otherwise just the label
		// changes.
		if(isBack) {
			headerLabel.setText(pullLabel);
			headerImage.clearAnimation();
			headerImage.startAnimation(resetRotateAnimation);
		} else {
			headerLabel.setText(pullLabel);
		}
	}

	public void releaseToRefresh() {

		headerLabel.setText(releaseLabel);
		headerImage.clearAnimation();
		headerImage.startAnimation(rotateAnimation);

	}

	public void refreshing() {

		headerLabel.setText(refreshingLabel);
		headerImage.clearAnimation();
		// INVISIBLE keeps the arrow's space, so the progress indicator takes its place without
		// shifting the label.
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
		headerProgress.start();
	}
	
	public void resetBottom() {
		
		headerLabel.setText(pullLabel);
		headerImage.clearAnimation();
		headerImage.setVisibility(View.INVISIBLE);
		// The arrow stays INVISIBLE, keeping its space, while the progress indicator is removed
		// from layout with GONE.
		headerProgress.setVisibility(View.GONE);
		headerProgress.stop();
	}

	public void hideBottom() {
		
		// Text is left untouched; showBottom makes the label visible again and then resets to the
		// pull label.
		headerLabel.setVisibility(View.GONE);
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.GONE);
		headerProgress.stop();
	}
	
	public void showBottom() {
		
		headerLabel.setVisibility(View.VISIBLE);
		resetBottom();
	}
	
	public void bottomRefreshing() {

		headerLabel.setText(refreshingLabel);
		headerImage.clearAnimation();
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
		headerProgress.start();
	}
	
	public void changeBottomRefreshLabel(String label) {

		headerLabel.setText(label);
		headerImage.clearAnimation();
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerProgress.stop();
	}
	
	public void setTextColor(int color) {
		headerLabel.setTextColor(color);
	}
}
