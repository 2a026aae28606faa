/*
 * Adds pull-to-refresh at the top and load-more at the bottom of a ListView. onTouchEvent moves
 * the header through normal, pull, release and refreshing by changing its top padding. Releasing
 * past the header's height calls the refresh listener, and onRefreshComplete returns the header to
 * normal. Scrolling to the end or tapping the footer calls the bottom listener at most once per
 * onBottomRefreshComplete(0), and never while the header is away from normal.
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import co.velsatro.android.R;
import co.velsatro.android.utils.DateUtil;

/**
 * A ListView with a pull-down refresh header and a load-more footer, both PullToRefreshLayouts.
 * The header is list position 0, so adapter rows start at position 1. At rest the header is
 * hidden by a negative top padding of its own height; pulling reduces that padding.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Header states: hidden, pulled short of its full height, pulled far enough to release, and
	 * refreshing until onRefreshComplete.
	 */
	private static final int HEADER_NORMAL = 1;
	private static final int HEADER_PULL = 2;
	private static final int HEADER_RELEASE = 3;
	private static final int HEADER_REFRESHING = 4;

	/**
	 * Footer states. 0, 2 and 3 are the values callers pass to onBottomRefreshComplete: more can
	 * be loaded, nothing at all, no next page. Before the first of those calls the footer is idle,
	 * and while the bottom listener runs it is loading; only BOTTOM_MORE lets a load start.
	 */
	private static final int BOTTOM_MORE = 0;
	private static final int BOTTOM_NO_CONTENT = 2;
	private static final int BOTTOM_LOADED = 3;
	private static final int BOTTOM_IDLE = -1;
	private static final int BOTTOM_LOADING = -2;

	/**
	 * Finger travel in px per px of header pull.
	 */
	private static final int PULL_RATIO = 2;

	/**
	 * Both are created and added once in init; the header is the first list position and the
	 * footer the last.
	 */
	private PullToRefreshLayout headerView;
	private PullToRefreshLayout footerView;

	private int headerState = HEADER_NORMAL;
	private int bottomState = BOTTOM_IDLE;
	/**
	 * Full header height in px, measured again on every hide and every pull start.
	 */
	private int headerHeight;

	private int touchSlop;
	/**
	 * True only when the last recorded start was made at the top with no refresh running; until
	 * then a MOVE only records a new start.
	 */
	private boolean pullStartRecorded = false;
	private int pullStartY;

	/**
	 * Last scroll state reported by the platform; onScroll uses it to tell a user scroll from a
	 * layout pass.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private OnRefreshListener onRefreshListener;
	private OnBottomRefreshListener onBottomRefreshListener;
	private OnScrollListener scrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = new PullToRefreshLayout(context, 1,
				context.getString(R.string.release_update),
				context.getString(R.string.drop_down),
				context.getString(R.string.doing_update));
		headerView.reset(null);
		// Not selectable, so a tap on the header is no item click.
		addHeaderView(headerView, null, false);
		// At this point the list has no width yet, so the first height is measured at unbounded
		// width.
		hideHeader();

		// The footer never offers release-to-refresh; its label reads fetch_more and loading.
		footerView = new PullToRefreshLayout(context, 2,
				context.getString(R.string.fetch_more),
				context.getString(R.string.fetch_more),
				context.getString(R.string.loading));
		footerView.resetBottom();
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap loads more under the same conditions as scrolling to the end.
				startBottomRefresh();
			}
		});
		addFooterView(footerView, null, false);

		// Installed through super so that scrollState is always tracked; the listener given to
		// setScrollListener is forwarded from here.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, state);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// Only a scroll by the user loads more. Layout passes report onScroll too, and
				// loading from them would repeat without end on a list that shows its footer.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					startBottomRefresh();
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnBottomRefreshListener(OnBottomRefreshListener onBottomRefreshListener) {
		this.onBottomRefreshListener = onBottomRefreshListener;
	}

	/**
	 * Receives the list's scroll events.
	 */
	public void setScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Shows the refreshing header without calling the refresh listener.
	 */
	public void onRefreshWithOutListener() {
		// Padding 0 shows the whole header, and the REFRESHING state blocks new pulls and bottom
		// loads.
		headerState = HEADER_REFRESHING;
		headerView.refreshing();
		setHeaderTopPadding(0);
	}

	/**
	 * Shows the refreshing header and calls the refresh listener.
	 */
	public void onRefresh() {
		onRefreshWithOutListener();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		onRefreshComplete(true);
	}

	/**
	 * Hides the header again. With updateTime the header note shows now as the last update;
	 * otherwise the note stays as it was.
	 */
	public void onRefreshComplete(boolean updateTime) {
		headerState = HEADER_NORMAL;
		String note = null;
		if (updateTime) {
			// The time comes from DateUtil.getFormatTime, prefixed by the last_update text.
			note = getContext().getString(R.string.last_update)
					+ DateUtil.getFormatTime(System.currentTimeMillis());
		}
		headerView.reset(note);
		hideHeader();
	}

	/**
	 * 0: more can be loaded (fetch_more), 2: nothing at all (no_content), 3: no next page
	 * (loaded). Loading at the bottom is possible again only after 0.
	 */
	public void onBottomRefreshComplete(int state) {
		// Any value other than 2 or 3, including 0 and unexpected values, reopens loading.
		switch (state) {
		case BOTTOM_NO_CONTENT:
			bottomState = BOTTOM_NO_CONTENT;
			footerView.changeBottomRefreshLabel(getContext().getString(R.string.no_content));
			break;
		case BOTTOM_LOADED:
			bottomState = BOTTOM_LOADED;
			footerView.changeBottomRefreshLabel(getContext().getString(R.string.loaded));
			break;
		default:
			bottomState = BOTTOM_MORE;
			footerView.resetBottom();
			break;
		}
	}

	public void showBottom() {
		footerView.showBottom();
	}

	public void hideBottom() {
		footerView.hideBottom();
	}

	/**
	 * Starts one load at the bottom when one may start. None starts while the header is pulled or
	 * refreshes, as the callers' refresh and load-more cancel each other.
	 */
	private void startBottomRefresh() {
		if (bottomState == BOTTOM_MORE && headerState == HEADER_NORMAL
				&& onBottomRefreshListener != null) {
			// The state moves to LOADING before the listener runs, so a second scroll or tap is
			// ignored until onBottomRefreshComplete.
			bottomState = BOTTOM_LOADING;
			footerView.bottomRefreshing();
			onBottomRefreshListener.onRefresh();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press on a row that handles touches itself reaches onTouchEvent only after the list
		// intercepts, so the start of a pull is recorded here too.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			recordPullStart(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_MASK strips the pointer index, so a second finger's down and up events fall
		// through to the list.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			recordPullStart(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (headerState == HEADER_NORMAL) {
				// The start is taken again while the list is away from its top, so only travel
				// made at the top counts.
				if (!pullStartRecorded || !isAtTop()) {
					recordPullStart(ev);
				} else if ((int) ev.getY() - pullStartY > touchSlop) {
					startPull(ev);
				}
			}
			if (headerState == HEADER_PULL || headerState == HEADER_RELEASE) {
				// Travel is halved, so a 200 px drag shows 100 px of header; with an 80 px header
				// that already offers release.
				movePull(((int) ev.getY() - pullStartY) / PULL_RATIO);
				// The event is consumed, so the list does not scroll under the pull.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared so that the next gesture must record a fresh start.
			pullStartRecorded = false;
			if (headerState == HEADER_PULL || headerState == HEADER_RELEASE) {
				// CANCEL passes false, so a cancelled pull never refreshes.
				endPull(ev.getAction() == MotionEvent.ACTION_UP);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A pull can start from here when the list shows its top and no refresh is running.
	 */
	private void recordPullStart(MotionEvent ev) {
		pullStartY = (int) ev.getY();
		// A start recorded while a refresh runs or away from the top leaves the flag false, so
		// that point cannot begin a pull.
		pullStartRecorded = headerState != HEADER_REFRESHING && isAtTop();
	}

	private boolean isAtTop() {
		// An empty list counts as at the top. Otherwise position 0 must be first, and its top must
		// not be scrolled above the list's top padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	/**
	 * Takes the gesture over from the list: the list gets a cancel, so it neither scrolls nor
	 * clicks the pressed row, and parents such as a ViewPager leave the gesture alone.
	 */
	private void startPull(MotionEvent ev) {
		headerState = HEADER_PULL;
		headerHeight = measureHeaderHeight();
		headerView.pullToRefresh(false);
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		// A copy of the event, turned into a CANCEL, goes through the list's own handling and is
		// recycled because it was obtained here.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * pull is the header's visible height; the header offers release once fully shown.
	 */
	private void movePull(int pull) {
		// Both comparisons use the height measured when the pull started.
		if (headerState == HEADER_PULL && pull >= headerHeight) {
			headerState = HEADER_RELEASE;
			headerView.releaseToRefresh();
		} else if (headerState == HEADER_RELEASE && pull < headerHeight) {
			headerState = HEADER_PULL;
			headerView.pullToRefresh(true);
		}
		// Top padding is the visible height minus the full height: pull 30 with height 80 gives
		// -50, and pull 100 gives 20, stretching the header. An upward drag clamps to -80, fully
		// hidden.
		setHeaderTopPadding(Math.max(pull, 0) - headerHeight);
	}

	/**
	 * Lifting the finger past the threshold refreshes; anything else hides the header again.
	 */
	private void endPull(boolean released) {
		if (released && headerState == HEADER_RELEASE) {
			onRefresh();
		} else {
			headerState = HEADER_NORMAL;
			headerView.reset(null);
			hideHeader();
		}
	}

	private void hideHeader() {
		// Re-measured each time, since a changed label may have changed the header's height.
		headerHeight = measureHeaderHeight();
		setHeaderTopPadding(-headerHeight);
	}

	/**
	 * The header's full height, measured without the hiding padding at the list's width (or
	 * unbounded before the list has one). Leaves the top padding at 0.
	 */
	private int measureHeaderHeight() {
		// The padding is reset first so the measured height is the content's own, not shrunk by
		// the hiding negative padding.
		setHeaderTopPadding(0);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return headerView.getMeasuredHeight();
	}

	private void setHeaderTopPadding(int top) {
		// Only the top changes; the header keeps its side and bottom padding.
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}

	/**
	 * Called on a release past the threshold and from onRefresh; the owner ends the refresh with
	 * onRefreshComplete.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Called once per load. The owner must answer with onBottomRefreshComplete, or no further load
	 * starts.
	 */
	public interface OnBottomRefreshListener {
		void onRefresh();
	}

	/**
	 * Gets the list's scroll events, see setScrollListener.
	 */
	public interface OnScrollListener extends AbsListView.OnScrollListener {
	}
}
