/*
 * Forwards a thumbnail's clicks, long presses and drag events to its parent ScreensBirdView along
 * with the thumbnail's position, so the overview holds the logic and this view only picks which
 * call applies. Position -1 marks the add tile, which starts no move and passes every drop to the
 * overview. While a thumbnail is dragged, entering another moves the dragged one into that place
 * and updates its info's id to match. For a dragged app or folder, the view checks its screen in
 * the Workspace for a free cell before accepting.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One thumbnail of the screens overview (ScreensAdapter's item in ScreensBirdView). Its position is
 * its place in the overview (-1 for the add tile), its order the place its screen had when the
 * overview was built. A click chooses the screen (the tile adds one), the buttons tagged "delete"
 * and "home" delete it or make it home, a long press starts moving it. As a drop target it
 * reorders the thumbnails while a dragged thumbnail passes over it; a dragged app or folder held
 * over it counts toward the jump to its screen, and dropped on it goes to that screen.
 */
public class DragbleLinearLayout extends LinearLayout implements View.OnClickListener, DropTarget {
    /**
     * Source of the CellLayout screens, indexed by position, for the free cell check.
     */
    private Workspace mWorkspace;
    private int mPosition = -1;
    private int mOrder = -1;
    /**
     * Scratch output for findFirstVacantCell; its value is not read.
     */
    private final int[] mTempCell = new int[2];

    public DragbleLinearLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The add tile ignores long presses; for other thumbnails the overview decides
                // whether a move starts.
                return mPosition >= 0 && bird().onLongClickFromChild(mPosition);
            }
        });
    }

    public void setWorkspace(Workspace workspace) {
        mWorkspace = workspace;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public int getOrder() {
        return mOrder;
    }

    private ScreensBirdView bird() {
        // Assumes the parent is always the overview; any other parent fails this cast.
        return (ScreensBirdView) getParent();
    }

    public void onClick(View v) {
        int action;
        // Serves as the click listener of the thumbnail and of its buttons. Buttons are told apart
        // by their tag, and a click from any other view is ignored.
        if (v == this) {
            action = mPosition < 0 ? ScreensBirdView.ADD_SCREEN : ScreensBirdView.CHOOSE_SCREEN;
        } else if ("delete".equals(v.getTag())) {
            action = ScreensBirdView.DELETE_SCREEN;
        } else if ("home".equals(v.getTag())) {
            action = ScreensBirdView.SET_HOME;
        } else {
            return;
        }
        bird().onClickFromChild(mPosition, action);
    }

    /** A thumbnail, or anything dropped on the add tile, is the overview's; an item needs a free cell. */
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        if (source == bird() || mPosition < 0) {
            return bird().acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        }
        // Only apps and folders, and only with room for a 1 x 1 item. The position indexes the
        // Workspace's children, so overview positions must match screen order.
        return (dragInfo instanceof ShortcutInfo || dragInfo instanceof FolderInfo)
                && ((CellLayout) mWorkspace.getChildAt(mPosition)).findFirstVacantCell(mTempCell, 1, 1);
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Thumbnail moves and drops on the add tile go to the overview's own drop; other drops
        // carry this screen's position.
        if (source == bird() || mPosition < 0) {
            bird().onDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        } else {
            bird().onDropFromChild(source, x, y, xOffset, yOffset, dragView, dragInfo, mPosition);
        }
    }

    /** A dragged thumbnail (its id is its current place) moves to this place. */
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        if (mPosition < 0) {
            return;
        }
        // The dragged thumbnail's id holds its current place: dragging from 2 over 0 moves it to 0
        // and sets id to 0, so the next enter moves it from there.
        if (source == bird()) {
            ItemInfo info = (ItemInfo) dragInfo;
            bird().moveChild((int) info.id, mPosition);
            info.id = mPosition;
        } else {
            // An app or folder entering is reported so the overview can count toward jumping to
            // this screen; onDragExit reports leaving.
            bird().overChild(mPosition, true);
        }
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Thumbnail drags send no exit, since reordering happens on enter alone.
        if (mPosition >= 0 && source != bird()) {
            bird().overChild(mPosition, false);
        }
    }

    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }
}
