/*
 * Row of clickable dots for paging, with at most MAXPAGE dots. When there are more pages, the
 * first dots map to the first pages, the middle dot stands for the hidden middle range and the
 * later dots map to the last pages. init builds the dots and their page tags. gotoPage and
 * updateCurrentPage move the active image. A click reports the tagged page through Callback.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PageIndicator extends LinearLayout implements Indicator,
		View.OnClickListener {

	public static final String TAG = "PageIndicator";
	private int MAXPAGE = 9;
	private int MID_PAGE = 5;
	private int HIDE_PAGES = 0;
	public static final int NO_PAGE = -1;

	private int mPageNumber = 0;
	private int mCurrentPage = NO_PAGE;

	private Drawable mBackgroundDrawable;

	private Callback mCallback = null;

	private boolean isScrolling = false;
	private int totalWidth;
	private int leftPadding;
	private float mX;
	private Context mContext;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWillNotDraw(false);
		mBackgroundDrawable = context.getResources().getDrawable(
				R.drawable.scrollh);
	}

	public void init(int count, int currentPage, Callback callback) {
		if (count > MAXPAGE) {
			mPageNumber = MAXPAGE;
			// For example, 12 pages give 9 dots with HIDE_PAGES 3, so dot 5 is tagged (12+1)/2 = 6
			// and dots 6 to 9 are tagged 9 to 12.
			HIDE_PAGES = count - MAXPAGE;
		} else {
			mPageNumber = count;
			HIDE_PAGES = 0;
		}

		mCurrentPage = currentPage;
		mCallback = callback;
		removeAllViews();

		for (int i = 0; i < mPageNumber; i++) {
			inflate(getContext(), R.layout.page_indicator_item, this);
		}

		// Dots past MID_PAGE stand for the last pages; the middle dot stands for the hidden ones
		for (int i = 1; i <= mPageNumber; i++) {
			View child = getChildAt(i - 1);
			if (child != null) {
				child.setClickable(true);
				child.setOnClickListener(this);
				if (HIDE_PAGES > 0) {
					if (i < MID_PAGE) {
						child.setTag(i);
					} else if (i == MID_PAGE) {
						int realPageNum = (count + 1) / 2;
						child.setTag(realPageNum);
					} else if (i > MID_PAGE) {
						int realPageNume = i + (HIDE_PAGES);
						child.setTag(realPageNume);
					}
				} else {
					child.setTag(i);
				}
			}
		}
		// Tags and converPageToIndex are 1-based while mCurrentPage is 0-based, hence the +1 and
		// -1.
		ImageButton currentChild = (ImageButton) getChildAt(converPageToIndex(mCurrentPage + 1) - 1);
		if (currentChild != null) {
			currentChild.setImageResource(R.drawable.indicator_active);
		}

		totalWidth = getWidth();
		leftPadding = getPaddingLeft();
	}

	public void clear() {
		mPageNumber = 0;
		mCurrentPage = NO_PAGE;

	}

	public void gotoPage(int page) {
		// Clamps to the range 0 to total pages minus 1, counting hidden pages.
		if (page > mPageNumber + HIDE_PAGES - 1) {
			page = mPageNumber + HIDE_PAGES - 1;
		}
		page = page < 0 ? 0 : page;
		updateCurrentPage(page);
	}

	private void updateCurrentPage(int currentPage) {
		// Puts the normal image back on the old dot before marking the new one; the same page does
		// nothing.
		if (mCurrentPage != currentPage) {
			ImageButton oldChild = (ImageButton) getChildAt(converPageToIndex(mCurrentPage + 1) - 1);
			if (oldChild != null) {
				oldChild.setImageResource(R.drawable.indicator_normal);
			}
			mCurrentPage = currentPage;
			ImageButton newChild = (ImageButton) getChildAt(converPageToIndex(mCurrentPage + 1) - 1);
			if (newChild != null) {
				newChild.setImageResource(R.drawable.indicator_active);
			}
		}
	}

	private int converPageToIndex(int page) {
		// Maps a 1-based page to a 1-based dot: with 12 pages and 3 hidden, pages 5 to 8 all land
		// on dot 5 and page 10 becomes dot 7.
		if (HIDE_PAGES > 0 && page >= MID_PAGE) {
			if (page >= MID_PAGE && page <= MID_PAGE + HIDE_PAGES) {
				page = MID_PAGE;
			} else if (page > MID_PAGE + HIDE_PAGES) {
				page -= HIDE_PAGES;
			}
		}
		return page;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getPageNumber() {
		// Total page count, including pages that have no dot of their own.
		return mPageNumber + HIDE_PAGES;
	}

	@Override
	public void onClick(View v) {
		// Tags hold 1-based page numbers; the callback receives a 0-based page.
		int page = (Integer) v.getTag();
		 mCallback.OnIndicatorClick(page - 1);
	}

	private int getPageFromPoint(int x) {
		int page;
		int width = getWidth() - 2 * 40;
		int w = width / mPageNumber;
		page = x / w;
		if (page * w > x)
			page++;
		return page;
	}

	private void setDotsVisible(boolean visible) {
		for (int i = 0, j = getChildCount(); i < j; i++) {
			View child = getChildAt(i);
			child.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Implemented by the owner of the indicator; OnIndicatorClick receives the 0-based page of a
	 * tapped dot.
	 */
	public interface Callback {
		void scroll(int top, int left);

		void OnIndicatorClick(int page);
	}
}
