/*
 * Grows a small view's tap target by posting a TouchDelegate onto its parent, so the enlarged
 * rectangle is computed after layout.
 */
package co.velsatro.android.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Enlarges the touch area of small views.
 */
public class TouchUtil {

	/**
	 * Widens the view's touch area by size px on each side. The delegate is set on the parent
	 * once the parent is laid out, as the view's bounds are known only then. A parent holds one
	 * delegate, so the last view set for a parent wins.
	 */
	public static void createTouchDelegate(final View view, final int size) {
		// The view must already be attached to a View parent, since the cast and post both use it.
		final View parent = (View) view.getParent();
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				// getHitRect gives bounds in the parent's coordinates, which TouchDelegate
				// expects; a 40x40 view at (10,10) with size 20 becomes (-10,-10)-(70,70).
				view.getHitRect(bounds);
				bounds.left -= size;
				bounds.top -= size;
				bounds.right += size;
				bounds.bottom += size;
				parent.setTouchDelegate(new TouchDelegate(bounds, view));
			}
		});
	}
}
