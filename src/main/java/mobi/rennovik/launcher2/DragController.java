/*
 * Runs one drag at a time through shared fields. startDrag snapshots the view into a DragView on
 * the drag layer; after that, every move finds the target under the finger again and sends exit,
 * enter and over calls as the target changes. On release, the last target gets onDragExit, then
 * acceptDrop and, if it accepts, onDrop; the source hears the result through onDropCompleted
 * before listeners hear onDragEnd. A cancel tells the source the drop failed. setDragLayer must
 * come before any touch event, since every position is measured against the layer.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Runs drag and drop. A long press hands it the view, its source and the dragged item; the view's
 * image then follows the finger over the drag layer and lands on the registered drop target under
 * it. The Launcher hands it every touch event: onInterceptTouchEvent first (it records where the
 * finger is), and onTouchEvent while a drag runs. Positions are in drag layer coordinates.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;
    public static final int DRAG_ACTION_COPY = 1;

    /** Told when a drag starts and when it ends, whatever the outcome. */
    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    private final Context mContext;
    private ViewGroup mDragLayer;
    /**
     * Searched from the end, so where areas overlap, a target added later wins.
     */
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();

    private boolean mDragging;
    private int mMotionX;
    private int mMotionY;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private DragSource mDragSource;
    private Object mDragInfo;
    private DragView mDragView;
    /**
     * The target the finger was last over, so a change can be reported as an exit and enter pair.
     */
    private DropTarget mLastDropTarget;
    /**
     * Scratch array for screen locations, overwritten by every location call.
     */
    private final int[] mCoords = new int[2];

    public DragController(Context context) {
        mContext = context;
    }

    public void setDragLayer(ViewGroup dragLayer) {
        mDragLayer = dragLayer;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    public void addDragListener(DragListener l) {
        mListeners.add(l);
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Starts dragging v's image from the last position the controller saw the finger at.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // Listeners hear of the drag before the image is made and before the first target search
        // in handleMove.
        for (DragListener l : mListeners) {
            l.onDragStart(source, dragInfo, dragAction);
        }
        // A zero-sized view still gets a 1 x 1 bitmap, since createBitmap needs positive sizes.
        int width = Math.max(1, v.getWidth());
        int height = Math.max(1, v.getHeight());
        locationInDragLayer(v);
        // The finger's offset inside the view: a finger at 150, 300 over a view with its corner at
        // 120, 260 gives 30, 40.
        mTouchOffsetX = mMotionX - mCoords[0];
        mTouchOffsetY = mMotionY - mCoords[1];
        // A view no longer on screen (a closed folder's item) is held at its centre.
        if (mTouchOffsetX < 0 || mTouchOffsetX >= width || mTouchOffsetY < 0 || mTouchOffsetY >= height) {
            mTouchOffsetX = width / 2;
            mTouchOffsetY = height / 2;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The view draws its current look into the bitmap, and the image keeps that look for the
        // whole drag.
        v.draw(new Canvas(bitmap));

        mDragSource = source;
        mDragInfo = dragInfo;
        mDragging = true;
        mDragView = new DragView(mContext, bitmap, mTouchOffsetX, mTouchOffsetY);
        mDragView.show(mDragLayer, mMotionX, mMotionY);
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // The first target search runs at once, so a target under the starting point gets
        // onDragEnter without waiting for a move.
        handleMove();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        recordPosition(ev);
        // Returns true while dragging, so the drag claims the rest of the gesture.
        return mDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        recordPosition(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            mDragView.move(mMotionX, mMotionY);
            handleMove();
            break;
        case MotionEvent.ACTION_UP:
            // A last move check catches a target change since the previous move. drop must come
            // before endDrag, which clears the source and info that the drop still needs.
            handleMove();
            drop();
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelDrag();
            break;
        }
        return true;
    }

    public void cancelDrag() {
        if (!mDragging) {
            return;
        }
        if (mLastDropTarget != null) {
            mLastDropTarget.onDragExit(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            mLastDropTarget = null;
        }
        // A cancel reports failure with no target.
        mDragSource.onDropCompleted(null, false);
        endDrag();
    }

    private void recordPosition(MotionEvent ev) {
        // Raw screen coordinates minus the layer's screen position give drag layer coordinates.
        mDragLayer.getLocationOnScreen(mCoords);
        mMotionX = (int) ev.getRawX() - mCoords[0];
        mMotionY = (int) ev.getRawY() - mCoords[1];
    }

    /** Leaves v's top left corner, in drag layer coordinates, in mCoords. */
    private void locationInDragLayer(View v) {
        mDragLayer.getLocationOnScreen(mCoords);
        int layerX = mCoords[0];
        int layerY = mCoords[1];
        v.getLocationOnScreen(mCoords);
        mCoords[0] -= layerX;
        mCoords[1] -= layerY;
    }

    private void handleMove() {
        DropTarget target = findDropTarget(mMotionX, mMotionY);
        // Exit goes to the old target before enter goes to the new one. onDragOver follows on
        // every call, including right after an enter.
        if (target != mLastDropTarget) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            if (target != null) {
                target.onDragEnter(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            }
            mLastDropTarget = target;
        }
        if (target != null) {
            target.onDragOver(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        }
    }

    private void drop() {
        DropTarget target = mLastDropTarget;
        // Cleared first, so the next drag starts with no target.
        mLastDropTarget = null;
        boolean accepted = false;
        if (target != null) {
            // The target gets onDragExit before the drop, as if the finger had left it, so it can
            // clear its highlight whatever the outcome.
            target.onDragExit(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            if (target.acceptDrop(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo)) {
                target.onDrop(mDragSource, mMotionX, mMotionY, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                accepted = true;
            }
        }
        // The source learns the outcome. target is null when the finger was over no target, and
        // the cast needs every target to be a View.
        mDragSource.onDropCompleted((View) target, accepted);
    }

    private void endDrag() {
        // Cleared before the listeners run, so isDragging reads false inside onDragEnd.
        mDragging = false;
        for (DragListener l : mListeners) {
            l.onDragEnd();
        }
        mDragView.remove();
        mDragView = null;
        mDragSource = null;
        mDragInfo = null;
    }

    /** The shown target whose area holds x, y; the last registered wins. */
    private DropTarget findDropTarget(int x, int y) {
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = mDropTargets.get(i);
            View view = (View) target;
            // Hidden targets, such as a gone delete zone, are skipped.
            if (!view.isShown()) {
                continue;
            }
            locationInDragLayer(view);
            // Hit test on the target's full rectangle; the right and bottom edges are excluded.
            if (x >= mCoords[0] && y >= mCoords[1] && x < mCoords[0] + view.getWidth()
                    && y < mCoords[1] + view.getHeight()) {
                return target;
            }
        }
        return null;
    }
}
