package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import mobi.rennovik.launcher2.settings.Preferences;

/**
 * The desktop: its screens (CellLayouts) side by side, one shown at a time. A horizontal swipe
 * moves between them and snaps to a screen, as in HorizontalPagedLayout. Apps and folders dropped
 * on it become desktop items in the cell under the finger.
 */
public class Workspace extends ViewGroup implements DropTarget {
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int SNAP_DURATION = 400;
    private static final long CONTAINER_DESKTOP = -100;

    /** The screen shown, or the one a snap goes to. */
    int mCurrentScreen;

    private Launcher mLauncher;
    private DragController mDragController;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionX;
    private float mLastMotionY;
    private final int[] mTempCell = new int[2];

    // Steps the scroller once per animation frame until the snap ends.
    private final Runnable mSnapStep = new Runnable() {
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /** Shows the screen at once. */
    public void setCurrentScreen(int screen) {
        mScroller.abortAnimation();
        removeCallbacks(mSnapStep);
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    public void snapToScreen(int whichScreen) {
        mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int width = getWidth();
        if (width == 0) {
            // Not laid out yet: onLayout shows the screen.
            return;
        }
        int delta = mCurrentScreen * width - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * SNAP_DURATION / width);
        removeCallbacks(mSnapStep);
        postOnAnimation(mSnapStep);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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
            // A touch during a snap catches the screens where they are.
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
                mScroller.abortAnimation();
                removeCallbacks(mSnapStep);
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            mLastMotionX = x;
            mLastMotionY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mTouchState == TOUCH_STATE_REST) {
                checkStartScroll(x, ev.getY());
            } else {
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int newScroll = getScrollX() + (int) (mLastMotionX - x);
                mLastMotionX = x;
                scrollTo(Math.max(0, Math.min(maxScroll, newScroll)), 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                int width = getWidth();
                if (velocityX < -mMinimumVelocity) {
                    snapToScreen(getScrollX() / width + 1);
                } else if (velocityX > mMinimumVelocity) {
                    snapToScreen(getScrollX() / width);
                } else {
                    snapToScreen((getScrollX() + width / 2) / width);
                }
            }
            releaseTouch();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
            }
            releaseTouch();
            break;
        }
        return true;
    }

    private void checkStartScroll(float x, float y) {
        float dx = x - mLastMotionX;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mLastMotionY)) {
            mTouchState = TOUCH_STATE_SCROLLING;
            mLastMotionX = x;
            cancelLongPress();
        }
    }

    private void releaseTouch() {
        mTouchState = TOUCH_STATE_REST;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void addInScreen(View child, int screen, int cellX, int cellY, int spanX, int spanY) {
        CellLayout group = (CellLayout) getChildAt(screen);
        group.addView(child, new CellLayout.LayoutParams(cellX, cellY, spanX, spanY));
    }

    /**
     * Puts a desktop copy of an app (ShortcutInfo) or a drawer folder (as a FolderShortcutInfo) in
     * the cell, stores it and shows its view. False when the cell is taken.
     */
    public boolean addItemToScreen(ItemInfo dragInfo, int screen, int cellX, int cellY) {
        if (((CellLayout) getChildAt(screen)).isOccupied(cellX, cellY)) {
            return false;
        }
        ItemInfo item;
        if (dragInfo instanceof ShortcutInfo) {
            item = new ShortcutInfo((ShortcutInfo) dragInfo);
        } else {
            item = new FolderShortcutInfo((FolderInfo) dragInfo);
        }
        // A new row in the items table.
        item.id = ItemInfo.NO_ID;
        mLauncher.getModel().addItemToDatabase(mLauncher, item, CONTAINER_DESKTOP, screen, cellX, cellY, false);
        addInScreen(mLauncher.createItemView(item), screen, cellX, cellY, 1, 1);
        return true;
    }

    public boolean addItemInFirstVacantCell(ItemInfo dragInfo, int screen) {
        if (!((CellLayout) getChildAt(screen)).findFirstVacantCell(mTempCell, 1, 1)) {
            return false;
        }
        return addItemToScreen(dragInfo, screen, mTempCell[0], mTempCell[1]);
    }

    /** A new empty screen at the end; the screen count is stored. */
    public void addCellLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, this);
        Preferences.getInstance().setScreenCount(getChildCount());
    }

    /** The screen goes with its items (out of the database too); the screen count is stored. */
    public void removeScreen(int index) {
        CellLayout layout = (CellLayout) getChildAt(index);
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof ItemInfo) {
                mLauncher.getModel().deleteItemFromDatabase(mLauncher, (ItemInfo) tag);
            }
        }
        removeViewAt(index);
        mCurrentScreen = Math.max(0, Math.min(mCurrentScreen, getChildCount() - 1));
        Preferences.getInstance().setScreenCount(getChildCount());
    }

    /** A drop on the screens overview's thumbnail: the item takes that screen's first free cell. */
    public void onDropWithIndex(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, int screen) {
        addItemInFirstVacantCell((ItemInfo) dragInfo, screen);
    }

    /** Removes the desktop view of the item (the view tagged with it, or with its id). */
    public void removeItem(ItemInfo info) {
        for (int i = 0; i < getChildCount(); i++) {
            CellLayout layout = (CellLayout) getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                Object tag = layout.getChildAt(j).getTag();
                if (tag == info || (tag != null && tag.getClass() == info.getClass()
                        && info.id != ItemInfo.NO_ID && ((ItemInfo) tag).id == info.id)) {
                    layout.removeViewAt(j);
                    return;
                }
            }
        }
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        return (dragInfo instanceof ShortcutInfo || dragInfo instanceof FolderInfo)
                && ((CellLayout) getChildAt(mCurrentScreen)).findFirstVacantCell(mTempCell, 1, 1);
    }

    /** The item goes in the cell under the finger, or the first free one if that is taken. */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        CellLayout layout = (CellLayout) getChildAt(mCurrentScreen);
        int[] layer = new int[2];
        int[] screen = new int[2];
        mLauncher.mDragLayer.getLocationOnScreen(layer);
        layout.getLocationOnScreen(screen);
        layout.pointToCell(x + layer[0] - screen[0], y + layer[1] - screen[1], mTempCell);
        if (!addItemToScreen((ItemInfo) dragInfo, mCurrentScreen, mTempCell[0], mTempCell[1])) {
            addItemInFirstVacantCell((ItemInfo) dragInfo, mCurrentScreen);
        }
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
    }

    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }
}
