/*
 * Hosts the desktop screens as CellLayout children of a paged layout and places dragged drawer
 * items on them. Drops arrive directly on the desktop (onDrop, cell under the finger), from the
 * screens overview (onDropWithIndex) or from MoveZone (addItemInFirstVacantCell). All of them end
 * in addItemToScreen, which copies the item, stores it under the desktop container and adds its
 * view. Adding or removing a screen writes the child count to Preferences. setLauncher must run
 * before any drop, because placing an item uses the launcher's model and views.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import mobi.rennovik.launcher2.settings.Preferences;

/**
 * The desktop: its screens (CellLayouts) side by side, one shown at a time. A horizontal swipe
 * moves between them and snaps to a screen (HorizontalPagedLayout's paging). Apps and folders dropped
 * on it become desktop items in the cell under the finger.
 */
public class Workspace extends HorizontalPagedLayout implements DropTarget {
    /**
     * Container id written for items placed on the desktop itself. Folder contents instead store
     * their folder's id.
     */
    private static final long CONTAINER_DESKTOP = -100;

    private Launcher mLauncher;
    private DragController mDragController;

    /**
     * Scratch cell coordinates filled by acceptDrop, onDrop and addItemInFirstVacantCell. They are
     * valid only right after the call that filled them.
     */
    private final int[] mTempCell = new int[2];

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        // Stops any running snap first, so it cannot scroll away after the jump.
        abortSnap();
        // Clamped to existing screens: asking for 7 with 3 screens shows screen 2. With no
        // screens, min gives -1 and max lifts it to 0.
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        // Screens are one view width apart, so screen 2 at width 480 scrolls to x 960.
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    /** The current screen changes at once; the scroll follows. */
    @Override
    public void snapToScreen(int whichScreen) {
        // mCurrentScreen is set before the snap starts, so getCurrentScreen already reports the
        // target while the scroll runs.
        mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        super.snapToScreen(whichScreen);
    }

    public void addInScreen(View child, int screen, int cellX, int cellY, int spanX, int spanY) {
        CellLayout group = (CellLayout) getChildAt(screen);
        // Occupancy is not checked here; addItemToScreen checks before calling.
        group.addView(child, new CellLayout.LayoutParams(cellX, cellY, spanX, spanY));
    }

    /**
     * Puts a desktop copy of an app (ShortcutInfo) or a drawer folder (as a FolderShortcutInfo) in
     * the cell, stores it and shows its view. False when the cell is taken.
     */
    public boolean addItemToScreen(ItemInfo dragInfo, int screen, int cellX, int cellY) {
        // Only one cell is checked, because every item added here spans 1x1.
        if (((CellLayout) getChildAt(screen)).isOccupied(cellX, cellY)) {
            return false;
        }
        ItemInfo item;
        if (dragInfo instanceof ShortcutInfo) {
            // The drawer's own object is never placed. An app is copied and a folder is wrapped in
            // a FolderShortcutInfo, so the drawer entry stays in the drawer.
            item = new ShortcutInfo((ShortcutInfo) dragInfo);
        } else {
            item = new FolderShortcutInfo((FolderInfo) dragInfo);
        }
        // A new row in the items table.
        item.id = ItemInfo.NO_ID;
        mLauncher.getModel().addItemToDatabase(mLauncher, item, CONTAINER_DESKTOP, screen, cellX, cellY, false);
        // The view comes from the launcher for the new copy, not for dragInfo, and always spans
        // one cell.
        addInScreen(mLauncher.createItemView(item), screen, cellX, cellY, 1, 1);
        return true;
    }

    public boolean addItemInFirstVacantCell(ItemInfo dragInfo, int screen) {
        // findFirstVacantCell fills mTempCell. It returns false when the screen is full, and then
        // nothing is added.
        if (!((CellLayout) getChildAt(screen)).findFirstVacantCell(mTempCell, 1, 1)) {
            return false;
        }
        return addItemToScreen(dragInfo, screen, mTempCell[0], mTempCell[1]);
    }

    /** A new empty screen at the end; the screen count is stored. */
    public void addCellLayout() {
        // Inflating with this as root attaches the new screen as the last child, so the count
        // stored next already includes it.
        LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, this);
        Preferences.getInstance().setScreenCount(getChildCount());
    }

    /** The screen goes with its items (out of the database too); the screen count is stored. */
    public void removeScreen(int index) {
        CellLayout layout = (CellLayout) getChildAt(index);
        // Deletes the database rows of the screen's items before dropping its view. Children
        // without an ItemInfo tag are only removed with the view.
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof ItemInfo) {
                mLauncher.getModel().deleteItemFromDatabase(mLauncher, (ItemInfo) tag);
            }
        }
        removeViewAt(index);
        // Keeps the current index in range: removing the last of 3 screens while on screen 2 makes
        // it 1.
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
        // Searches the screens in order and removes only the first match.
        for (int i = 0; i < getChildCount(); i++) {
            CellLayout layout = (CellLayout) getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                Object tag = layout.getChildAt(j).getTag();
                // A match is the same object, or an object of exactly the same class with the same
                // assigned id. Items still at NO_ID match only by identity.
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
        // Refused when the current screen has no free cell at all, even though onDrop aims first
        // at the cell under the finger.
        return (dragInfo instanceof ShortcutInfo || dragInfo instanceof FolderInfo)
                && ((CellLayout) getChildAt(mCurrentScreen)).findFirstVacantCell(mTempCell, 1, 1);
    }

    /** The item goes in the cell under the finger, or the first free one if that is taken. */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        CellLayout layout = (CellLayout) getChildAt(mCurrentScreen);
        int[] layer = new int[2];
        int[] screen = new int[2];
        // The drop point arrives relative to the drag layer. Adding the layer's screen position
        // and subtracting the CellLayout's gives layout coordinates. With the layer at y 50 and
        // the layout at y 130, a drop at y 300 maps to 300 + 50 - 130 = 220.
        mLauncher.mDragLayer.getLocationOnScreen(layer);
        layout.getLocationOnScreen(screen);
        layout.pointToCell(x + layer[0] - screen[0], y + layer[1] - screen[1], mTempCell);
        // A taken cell falls back to the first free cell, which acceptDrop has already required to
        // exist.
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
