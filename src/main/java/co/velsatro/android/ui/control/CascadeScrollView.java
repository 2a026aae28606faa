/*
 * Lets one listener follow a ScrollView's offsets. onScrollChanged runs the platform behaviour
 * first, then forwards the new and old x and y together with the view itself.
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to its ScrollViewListener.
 */
public class CascadeScrollView extends ScrollView {

	/**
	 * At most one listener; while it is null, scroll changes go unreported.
	 */
	private ScrollViewListener scrollViewListener = null;

	public CascadeScrollView(Context context) {
		super(context);
	}

	public CascadeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any listener set before.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public interface ScrollViewListener {
		void onScrollChanged(CascadeScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
