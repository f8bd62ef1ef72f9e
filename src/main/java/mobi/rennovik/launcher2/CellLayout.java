/*
 * Lays out a fixed grid of equal cells. onMeasure divides the space inside the paddings into cells
 * and sizes each child exactly to its span less its margins; onLayout then places each child at
 * its cell's corner. The column and row counts are read from LauncherApplication when the view is
 * built, so later changes to those fields don't reach an existing layout. pointToCell, isOccupied
 * and findFirstVacantCell answer placement questions from the children's LayoutParams and from the
 * cell size of the last measure pass.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One desktop screen: a grid of LauncherApplication.mScreenShortAxisCells columns by
 * mScreenLongAxisCells rows inside the paddings. Each child takes the cells its LayoutParams
 * name.
 */
public class CellLayout extends ViewGroup {
    /**
     * Column and row counts, fixed at construction.
     */
    private final int mCountX;
    private final int mCountY;
    /**
     * Cell size in pixels, recomputed on every measure; zero until the first measure pass.
     */
    private int mCellWidth;
    private int mCellHeight;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCountX = LauncherApplication.mScreenShortAxisCells;
        mCountY = LauncherApplication.mScreenLongAxisCells;
    }

    public int getLeftPadding() {
        return getPaddingLeft();
    }

    public int getTopPadding() {
        return getPaddingTop();
    }

    public int getRightPadding() {
        return getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division drops leftover pixels: a width of 470 with paddings of 10 and 10 and 4
        // columns gives cells of 112, leaving 2 pixels unused at the right.
        mCellWidth = (width - getPaddingLeft() - getPaddingRight()) / mCountX;
        mCellHeight = (height - getPaddingTop() - getPaddingBottom()) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A child fills its span less its margins, never below zero: 2 columns of 112 with
            // margins of 4 and 4 give 216.
            int w = Math.max(0, lp.cellHSpan * mCellWidth - lp.leftMargin - lp.rightMargin);
            int h = Math.max(0, lp.cellVSpan * mCellHeight - lp.topMargin - lp.bottomMargin);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Gone children are skipped here, but onMeasure still measures them and isOccupied
            // still counts their cells.
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the cell size from the last measure and the child's measured size, so layout
            // must follow a measure.
            int left = getPaddingLeft() + lp.cellX * mCellWidth + lp.leftMargin;
            int top = getPaddingTop() + lp.cellY * mCellHeight + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /** Public so that the screens overview can draw a screen into its thumbnail. */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /** The cell holding x, y (in this layout's coordinates), clamped to the grid. */
    public void pointToCell(int x, int y, int[] outXY) {
        // Math.max(1, ...) keeps the division defined before the first measure, when the cell size
        // is still zero. Truncation toward zero maps a point just inside the left padding to cell
        // 0: with padding 10 and cells of 112, x = 5 gives -5 / 112 = 0.
        int cellX = (x - getPaddingLeft()) / Math.max(1, mCellWidth);
        int cellY = (y - getPaddingTop()) / Math.max(1, mCellHeight);
        // A point past the grid lands on the edge cell: x = 470 gives (470 - 10) / 112 = 4,
        // clamped to 3 with 4 columns.
        outXY[0] = Math.max(0, Math.min(mCountX - 1, cellX));
        outXY[1] = Math.max(0, Math.min(mCountY - 1, cellY));
    }

    /**
     * Tests every child's whole rectangle of cells, so a cell covered by any part of a multi-cell
     * child counts as occupied, visible or not.
     */
    public boolean isOccupied(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return true;
            }
        }
        return false;
    }

    /** The first free spanX x spanY area, row by row from the top left. */
    public boolean findFirstVacantCell(int[] outXY, int spanX, int spanY) {
        // Only positions where the whole span fits are tried: with 4 columns, a span of 2 tries x
        // = 0, 1 and 2. When the grid has no room, the method returns false and leaves outXY as it
        // was.
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isVacant(x, y, spanX, spanY)) {
                    outXY[0] = x;
                    outXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each cell of the span is checked against all children, so one overlapping cell rejects the
     * position.
     */
    private boolean isVacant(int x, int y, int spanX, int spanY) {
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                if (isOccupied(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * A child added without params takes the top left cell with a span of one.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        /**
         * Params built from XML or copied from other params keep spans of one and cellX, cellY of
         * zero.
         */
        public int cellHSpan = 1;
        public int cellVSpan = 1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // MATCH_PARENT is ignored by onMeasure; the span alone decides the size.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }
}
