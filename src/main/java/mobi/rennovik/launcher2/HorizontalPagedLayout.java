/*
 * Lays its children out as full-size pages in a row and scrolls between them by drag or by an
 * animated snap. onInterceptTouchEvent and onTouchEvent start a drag once a move passes the slope
 * test in checkStartScroll and then follow the finger. On release they pick a page from the fling
 * velocity and pass it to snapToScreen. That starts the Scroller, and mSnapStep advances it once
 * per animation frame until it commits mCurrentScreen and the indicator. The moving listener gets
 * one begin per move, progress on every drag move and snap frame, and an end when the snap
 * settles.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children as pages side by side, each the size of the layout. A horizontal swipe moves
 * between them and snaps to the nearest page, or to the next/previous one on a fling.
 */
public class HorizontalPagedLayout extends ViewGroup implements View.OnClickListener {

	/**
	 * Events for one page change: one begin when a drag or snap starts, progress on every drag
	 * move and snap frame, and one end when the snap settles.
	 */
	public interface OnPageMovingStateChangedListener {
		/** direction: 1 toward the right page, -1 toward the left one. */
		void onPageBeginMoving(int direction);

		/** progress: offset from the page the move started on, in pages; positive is toward the right. */
		void onPageBeginScrolling(float progress);

		/**
		 * Sent only from the snap step, after a pending page is committed. A snap dropped by a new
		 * touch sends no end and leaves mMoving set, so that drag's own begin is silent and the
		 * end comes when its snap settles.
		 */
		void onPageEndMoving();
	}

	public interface PageDetailListener {
		void setPageNumber(CharSequence number);

		void setPageLetterRange(LetterRange letterRange);

		void showUp(boolean animation);

		void hideOut(boolean animation);
	}

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Milliseconds for a snap across one full page width; shorter distances take a share, so half
	 * a page takes 200 ms.
	 */
	private static final int SNAP_DURATION = 400;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	private int mTouchState = TOUCH_STATE_REST;
	/**
	 * Updated on every drag move, so each move scrolls by the distance since the previous event;
	 * mLastMotionY is set only on down, so the slope test measures from the touch start.
	 */
	private float mLastMotionX;
	private float mLastMotionY;

	/** The page shown (the Workspace calls its pages screens). */
	int mCurrentScreen = 0;
	/**
	 * Page the running snap commits when it ends; -1 when no snap is pending, which also keeps the
	 * snap step from committing anything.
	 */
	private int mNextPage = -1;
	private boolean mMoving = false;

	private Indicator mIndicator;
	private OnPageMovingStateChangedListener mListener;

	// Steps the scroller once per animation frame until the snap ends.
	private final Runnable mSnapStep = new Runnable() {
		// Reposts itself while the scroller still moves; on the frame after it finishes, it
		// commits the pending page and ends the move.
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				reportProgress();
				postOnAnimation(this);
			} else if (mNextPage != -1) {
				setCurrentPage(mNextPage);
				mNextPage = -1;
				endMoving();
			}
		}
	};

	public HorizontalPagedLayout(Context context) {
		this(context, null);
	}

	public HorizontalPagedLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalPagedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setPageIndicator(Indicator indicator) {
		mIndicator = indicator;
		if (mIndicator != null) {
			mIndicator.gotoPage(mCurrentScreen);
		}
	}

	public void setOnPageMovingStateChangedListener(OnPageMovingStateChangedListener l) {
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec sizes are read, whatever their mode, and every child is forced to exactly
		// that size so each page fills the layout.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// When idle, the scroll is realigned to the current page, as after a width change; doing
		// this during a drag or snap would make the pages jump.
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch during a snap catches the pages where they are.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartScroll(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// The snap is dropped; the page is settled when this drag snaps.
				mScroller.abortAnimation();
				removeCallbacks(mSnapStep);
				mNextPage = -1;
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			mLastMotionX = x;
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST) {
				checkStartScroll(x, ev.getY());
			} else {
				// The scroll stays between the first page and the last: 5 pages of width 480 allow
				// 0 to 1920, and no pages allow only 0.
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				int newScroll = getScrollX() + (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollTo(Math.max(0, Math.min(maxScroll, newScroll)), 0);
				reportProgress();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				int width = getWidth();
				int page;
				// A negative velocity is a finger flung left, toward the next page. With width 480
				// and scroll 1000, a left fling gives page 3 and a right fling page 2. A slow
				// release rounds to (1000 + 240) / 480 = 2. snapToScreen clamps a page past the
				// last.
				if (velocityX < -mMinimumVelocity) {
					page = getScrollX() / width + 1;
				} else if (velocityX > mMinimumVelocity) {
					page = getScrollX() / width;
				} else {
					page = (getScrollX() + width / 2) / width;
				}
				snapToScreen(page);
			}
			releaseTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// A cancel always snaps to the nearest page; the Math.max keeps a zero width from
				// dividing by zero.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			releaseTouch();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag only when the move passes the touch slop and is more horizontal than vertical;
	 * mLastMotionX is reset so the first drag move does not jump by the slop.
	 */
	private void checkStartScroll(float x, float y) {
		float dx = x - mLastMotionX;
		float dy = y - mLastMotionY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mTouchState = TOUCH_STATE_SCROLLING;
			mLastMotionX = x;
			// A finger moving left brings the right page in.
			cancelLongPress();
			beginMoving(dx < 0 ? 1 : -1);
		}
	}

	private void releaseTouch() {
		mTouchState = TOUCH_STATE_REST;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	public void snapToScreen(int whichPage) {
		// Out-of-range pages are clamped, so -1 snaps to 0; with no children the result is also 0.
		whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
		int width = getWidth();
		if (width == 0) {
			// Not laid out yet: onLayout shows the page.
			setCurrentPage(whichPage);
			return;
		}
		// The duration scales with the distance: 240 px on a 480 px page takes 200 ms. A zero
		// delta sends no begin, but the step still runs once, commits the page and sends an end.
		int delta = whichPage * width - getScrollX();
		if (delta != 0) {
			beginMoving(delta > 0 ? 1 : -1);
		}
		mNextPage = whichPage;
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * SNAP_DURATION / width);
		removeCallbacks(mSnapStep);
		postOnAnimation(mSnapStep);
	}

	/** Stops a running snap where it is. */
	void abortSnap() {
		mScroller.abortAnimation();
		removeCallbacks(mSnapStep);
		// No page is committed, so mCurrentScreen stays on the old page wherever the scroll
		// stopped.
		mNextPage = -1;
	}

	private void setCurrentPage(int page) {
		mCurrentScreen = page;
		if (mIndicator != null) {
			mIndicator.gotoPage(page);
		}
	}

	private void beginMoving(int direction) {
		if (!mMoving) {
			mMoving = true;
			if (mListener != null) {
				mListener.onPageBeginMoving(direction);
			}
		}
	}

	private void reportProgress() {
		if (mListener != null && getWidth() > 0) {
			// Offset from the current page, in pages: page 2, width 480 and scroll 1200 give (1200
			// - 960) / 480 = 0.5. A zero width sends nothing.
			mListener.onPageBeginScrolling((getScrollX() - mCurrentScreen * getWidth()) / (float) getWidth());
		}
	}

	private void endMoving() {
		mMoving = false;
		if (mListener != null) {
			mListener.onPageEndMoving();
		}
	}

	/**
	 * Pages hand their clicks here so that a tap on a page's empty area is taken and goes no
	 * further; it does nothing else.
	 */
	@Override
	public void onClick(View v) {
	}
}
