/*
 * Variant of the pull-to-refresh layout in which a flag set by the owner, rather than the list's
 * scroll position, decides whether a drag may pull the header. The flag starts false, so nothing
 * pulls until setCanPullDown(true).
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PullDownRefreshScrollView extends PullDownRefreshView {

    private boolean canPullDown;

    public boolean isCanPullDown() {
        return canPullDown;
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }


    public PullDownRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRefreshScrollView(Context context) {
        super(context);
    }

    /**
     * When pulling is off, the drag is still reported as handled but nothing moves.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float delta = (float) ((distanceY) * 0.5);
        boolean canPull = isCanPullDown();
        if (canPull)
            return move(delta, true);
        else
            return true;
    }
}
