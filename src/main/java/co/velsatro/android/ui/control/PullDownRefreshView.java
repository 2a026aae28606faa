/*
 * Implements pull-to-refresh in a FrameLayout. Child 0 is the header built in the constructor, and
 * child 1 is the content, either an AdapterView or a ViewGroup wrapping one. dispatchTouchEvent
 * feeds touches to a GestureDetector, whose onScroll passes half of each vertical drag to move.
 * move tracks the pull in mPading and steps mState through the STATE_ constants, while updateView
 * and onLayout shift both children by the pull. On finger-up, release either snaps closed or pins
 * the header open and calls UpdateHandle.onRefresh; the owner must then call endUpdate or end.
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velsatro.android.R;

public class PullDownRefreshView extends FrameLayout implements GestureDetector.OnGestureListener {
  public static final int STATE_CLOSE = 1;
  public static final int STATE_OPEN = 2;
  public static final int STATE_OPEN_RELEASE = 3;
  public static final int STATE_OPEN_MAX = 4;
  public static final int STATE_OPEN_MAX_RELEASE = 5;
  public static final int STATE_UPDATE = 6;
  public static final int STATE_UPDATE_SCROLL = 7;
  /**
   * Header height in pixels, read from a dimension in init. It is static, so all instances share
   * the value set by the most recently constructed one. It is both the full-pull threshold and how
   * far the header stays open while refreshing.
   */
  public static int MAX_LENGHT = 0;
  public static int MAX_PADDING = 120;
  private GestureDetector mDetector;
  private int mState;
  /**
   * Pull in whole pixels: 0 when closed and negative when pulled down.
   */
  private int mPading;
  /** The part of the pull below a whole pixel, kept for the next step. */
  private float mPadingRest;
  private ImageProgressBar mProgressBar;
  private RelativeLayout mProgressBarLayout;
  public static final long PROGRESS_BAR_DELAY = 100;
  private TextView mTitle;
  private ImageView mArrow;
  private Animation mAnimationDown;
  private Animation mAnimationUp;
  private String mDate;
  /**
   * When true, every touch goes straight to the children with no pull handling.
   */
  private boolean mIsAutoScroller;
  private UpdateHandle mUpdateHandle;
  private View mView;
  private boolean menable = true;
  private int marginTop = 0;

  public TextView getmTitle() {
    return mTitle;
  }

  public void setmTitle(TextView mTitle) {
    this.mTitle = mTitle;
  }

  public PullDownRefreshView(Context context) {
    super(context);
    init();
    addUpdateBar();
  }

  public PullDownRefreshView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
    addUpdateBar();
  }

  private void init() {
    mDetector = new GestureDetector(this);
    mState = STATE_CLOSE;
    MAX_LENGHT = getResources().getDimensionPixelSize(R.dimen.pull_down_height);
    setDrawingCacheEnabled(false);
    setBackgroundDrawable(null);
    setClipChildren(false);
    mDetector.setIsLongpressEnabled(true);
  }

  /**
   * Two 250 ms linear half-turns of the arrow about its centre, one each way; fillAfter keeps the
   * final angle between pulls. The header is added before any other child, which makes it child 0.
   */
  private void addUpdateBar() {
    mAnimationDown = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    mAnimationDown.setInterpolator(new LinearInterpolator());
    mAnimationDown.setDuration(250);
    mAnimationDown.setFillAfter(true);

    mAnimationUp = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    mAnimationUp.setInterpolator(new LinearInterpolator());
    mAnimationUp.setDuration(250);
    mAnimationUp.setFillAfter(true);

    mView = LayoutInflater.from(getContext()).inflate(R.layout.widget_pull_down_view, null);
    mView.setVisibility(View.INVISIBLE);
    addView(mView);
    mArrow = (ImageView) mView.findViewById(R.id.arrow_img);
    mProgressBarLayout = (RelativeLayout) mView.findViewById(R.id.loading_container);
    mProgressBar = (ImageProgressBar) mView.findViewById(R.id.pull_down_progress_bar);
    mTitle = (TextView) mView.findViewById(R.id.tv_title);

  }

  /**
   * Fractions of a pixel carry over in mPadingRest: steps of -1.3 and -1.3 give mPading -1 with
   * rest -0.3, then -2 with rest -0.6. A positive total (pushing up past closed) returns false and
   * changes no state.
   */
  protected boolean move(float d, boolean isFromScroller) {
    boolean handled = false;
    mPadingRest += d;
    mPading += (int) mPadingRest;
    mPadingRest -= (int) mPadingRest;
    if (mPading > 0) {
      return handled;
    }
    // A call not from the scroller fires onRefresh for a released full pull and leaves the state
    // at STATE_UPDATE_SCROLL.
    if (!isFromScroller) {
      if (mState == STATE_OPEN_MAX_RELEASE) {
        mState = STATE_UPDATE;
        if (mUpdateHandle != null) {
          mUpdateHandle.onRefresh();
        }
      }
      if (mState == STATE_UPDATE && mPading == 0) {
        mState = STATE_CLOSE;
      }

      if (mState == STATE_OPEN_RELEASE && mPading == 0) {
        mState = STATE_CLOSE;
      }

      if (mState == STATE_UPDATE_SCROLL && mPading == 0) {
        ;

      } else
        mState = STATE_UPDATE_SCROLL;
    }

    switch (mState) {
      case STATE_CLOSE:
        if (mPading <= 0) {
          mState = STATE_OPEN;
          mProgressBarLayout.setVisibility(View.INVISIBLE);
          mArrow.setVisibility(View.VISIBLE);
          mArrow.setAnimation(mAnimationDown);
          updateTitle(getResources().getString(R.string.drop_down));
          updateView();
        }
        handled = true;
        break;
      case STATE_OPEN:
        // For example, with a MAX_LENGHT of 150, an mPading of -150 flips the arrow up and shows
        // the release title.
        if (Math.abs(mPading) >= MAX_LENGHT) {
          mState = STATE_OPEN_MAX;
          mProgressBarLayout.setVisibility(View.INVISIBLE);
          mArrow.setVisibility(View.VISIBLE);
          mArrow.clearAnimation();
          mArrow.startAnimation(mAnimationUp);
          updateTitle(getResources().getString(R.string.release_update));
        }
        updateView();
        handled = true;
        break;
      // updateView runs here only when the pull drops back below the limit, so pulling further
      // past MAX_LENGHT does not reposition the children from this method.
      case STATE_OPEN_MAX:
        // A padding of exactly MAX_LENGHT stays here, as release() counts it as a full pull.
        if (Math.abs(mPading) < MAX_LENGHT) {
          mState = STATE_OPEN;
          mProgressBarLayout.setVisibility(View.INVISIBLE);
          mArrow.setVisibility(View.VISIBLE);
          mArrow.clearAnimation();
          mArrow.startAnimation(mAnimationDown);
          updateTitle(getResources().getString(R.string.drop_down));
          updateView();
        }
        handled = true;
        break;
      case STATE_UPDATE:
      case STATE_UPDATE_SCROLL: {
        mArrow.clearAnimation();
        mArrow.setVisibility(View.INVISIBLE);
        // The spinner appears after PROGRESS_BAR_DELAY, posted on a Handler bound to the calling
        // thread's looper, while the arrow is hidden at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mProgressBarLayout.setVisibility(View.VISIBLE);
            mProgressBar.start();
          }
        }, PROGRESS_BAR_DELAY);
        updateView();
        break;
      }
      default:
        break;
    }
    if (mPading == 0) {
      mState = STATE_CLOSE;
      updateView();
      handled = true;
    }

    return handled;
  }

  /**
   * From any open state, a pull shorter than MAX_LENGHT snaps closed and a full pull starts a
   * refresh. Other states return false and change nothing.
   */
  private boolean release() {
    boolean handled = false;
    if (mPading >= 0)
      handled = false;
    switch (mState) {
      case STATE_OPEN:
      case STATE_OPEN_RELEASE:
      case STATE_OPEN_MAX:
      case STATE_OPEN_MAX_RELEASE:
        if (Math.abs(mPading) < MAX_LENGHT) {
          mState = STATE_OPEN_RELEASE;
          scrollToClose();
        } else {
          mState = STATE_OPEN_MAX_RELEASE;
          scrollToUpdate();
        }
        handled = true;
        break;

      default:
        break;
    }
    return handled;
  }

  private void scrollToClose() {
    mState = STATE_CLOSE;
    mPading = 0;
    updateView();
  }

  /**
   * Pins the header fully open, repositions the views, then calls onRefresh; the header stays open
   * until endUpdate or end.
   */
  private void scrollToUpdate() {
    mState = STATE_UPDATE_SCROLL;
    mPading = -MAX_LENGHT;
    updateView();
    if (mUpdateHandle != null)
      mUpdateHandle.onRefresh();
  }

  /**
   * Adds a second line of the update_time label plus mDate when a non-blank date was set.
   */
  private void updateTitle(String s) {
    StringBuilder sb = new StringBuilder();
    sb.append(s);
    if (mDate != null && mDate.trim().length() > 0) {
      sb.append("\n").append(getResources().getString(R.string.update_time) + mDate);
    }
    mTitle.setText(sb);
  }

  /**
   * offsetTopAndBottom(target - getTop()) sets a child's top to target. The content goes to
   * -mPading and the header to -MAX_LENGHT - mPading, so the header's bottom meets the content.
   * With MAX_LENGHT 150 and mPading -60, the content top is 60 and the header top is -90.
   */
  private void updateView() {
    View child = getChildAt(0);
    View child2 = getChildAt(1);
    // Requires this view's layout params to be MarginLayoutParams; a zero top margin is re-read on
    // each call.
    if (marginTop == 0) {
      marginTop = ((MarginLayoutParams) getLayoutParams()).topMargin;
    }

    if (mState == STATE_CLOSE) {
      if (child.getVisibility() != View.INVISIBLE)
        child.setVisibility(View.INVISIBLE);
      child2.offsetTopAndBottom(-child2.getTop());
    } else if (mState == STATE_OPEN || mState == STATE_OPEN_MAX) {
      child2.offsetTopAndBottom(-mPading - child2.getTop());
      if (child.getVisibility() != View.VISIBLE)
        child.setVisibility(View.VISIBLE);
      child.offsetTopAndBottom(-MAX_LENGHT - mPading - child.getTop());
    } else if (mState == STATE_OPEN_RELEASE || mState == STATE_OPEN_MAX_RELEASE) {
      child2.offsetTopAndBottom(-mPading - child2.getTop());
      if (child.getVisibility() != View.VISIBLE)
        child.setVisibility(View.VISIBLE);
      child.offsetTopAndBottom(-MAX_LENGHT - mPading - child.getTop());
      updateTitle(getResources().getString(R.string.release_update));
    } else if (mState == STATE_UPDATE || mState == STATE_UPDATE_SCROLL) {
      child2.offsetTopAndBottom(-mPading - child2.getTop());
      if (child.getVisibility() != View.VISIBLE)
        child.setVisibility(View.VISIBLE);
      if (mArrow.getVisibility() != View.INVISIBLE) {
        mArrow.clearAnimation();
        mArrow.setVisibility(View.INVISIBLE);
      }
      if (mProgressBarLayout.getVisibility() != View.VISIBLE) {
        mProgressBarLayout.setVisibility(View.VISIBLE);
        mProgressBar.start();
      }
      child.offsetTopAndBottom(-MAX_LENGHT - mPading - child.getTop());
      updateTitle(getResources().getString(R.string.doing_update));
    }

    invalidate();
  }

  /**
   * Disabled or auto-scroller touches go straight to the children. During a refresh, each event
   * re-pins the header through update and is consumed, so the content cannot be touched until the
   * refresh ends.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    boolean handled = false;
    if (!menable)
      return super.dispatchTouchEvent(event);
    if (mIsAutoScroller) {
      handled = super.dispatchTouchEvent(event);
      return handled;
    }
    if (mState == STATE_UPDATE_SCROLL || mState == STATE_UPDATE) {
      update();
      handled = true;
      return handled;
    }

    // result is true when onScroll moved the pull. While pulled, finger-up goes to release. Other
    // events are consumed without reaching the children while the content is displaced.
    boolean result = mDetector.onTouchEvent(event);
    if (result || mPading != 0) {
      int action = event.getAction();

      if (action == MotionEvent.ACTION_UP) {
        return release();
      } else if (mState != STATE_UPDATE && mState != STATE_UPDATE_SCROLL) {
        if (result || mState == STATE_OPEN || mState == STATE_OPEN_MAX || mState == STATE_OPEN_MAX_RELEASE ||
                mState == STATE_OPEN_RELEASE) {
          View childAt = getChildAt(1);
          if (childAt.getTop() != 0) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            return true;
          }
        }
      }
    }
    // Any event not consumed above resets the pull to zero and snaps the children back before
    // normal dispatch.
    if (!handled) {
      mPading = 0;
      updateView();
      handled = super.dispatchTouchEvent(event);
    }

    return handled;
  }

  /**
   * Stores the date for later titles, snaps closed if still open, and returns to STATE_CLOSE.
   */
  public void endUpdate(String date) {
    this.mDate = date;
    if (mPading != 0)
      scrollToClose();
    mState = STATE_CLOSE;
  }

  public void end() {
    if (mPading != 0)
      scrollToClose();
    mState = STATE_CLOSE;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  /**
   * GestureDetector reports distanceY as previous minus current position, so dragging 20 px down
   * gives -20 and a step of -10. The pull moves only when the list is at its top: the first
   * visible position is 0 and the list is empty or its first row's top is 0.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    float delta = (float) ((distanceY) * 0.5);
    AdapterView<?> listView;
    try {
      // Child 1 must be an AdapterView or a ViewGroup whose first child is one; otherwise a cast
      // throws ClassCastException.
      listView = (AdapterView<?>) getChildAt(1);
    } catch (ClassCastException e) {
      listView = (AdapterView<?>) (((ViewGroup) getChildAt(1)).getChildAt(0));
    }
    boolean handled = false;
    if (listView.getCount() == 0) {
      handled = false;
    }
    if (listView.getFirstVisiblePosition() == 0) {
      if (listView == null || listView.getCount() <= 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)
        handled = move(delta, true);
    }
    return handled;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * Places the header directly above the content, both shifted down by -mPading. The content keeps
   * the full measured height.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    getChildAt(0).layout(0, -MAX_LENGHT - mPading, getMeasuredWidth(), -mPading);
    getChildAt(1).layout(0, -mPading, getMeasuredWidth(), getMeasuredHeight() - mPading);
  }

  public void setUpdateDate(String date) {
    mDate = date;
  }

  public void setUpdateHandle(UpdateHandle handle) {
    mUpdateHandle = handle;
  }

  public interface UpdateHandle {
    public void onRefresh();
  }

  /**
   * Pins the header open in the refresh state without calling onRefresh.
   */
  public void update() {
    mPading = -MAX_LENGHT;
    mState = STATE_UPDATE_SCROLL;
    updateView();
  }

  /**
   * Sets the refresh state without moving the views; the next touch then goes through update,
   * which applies the offset.
   */
  public void updateWithoutOffset() {
    mState = STATE_UPDATE_SCROLL;
    invalidate();
  }

  public int getState() {
    return mState;
  }

  public boolean isEnable() {
    return menable;
  }

  public void setEnable(boolean menable) {
    this.menable = menable;
  }
}
