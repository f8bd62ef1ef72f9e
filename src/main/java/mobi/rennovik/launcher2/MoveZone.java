/*
 * Moves an app or folder dragged in the drawer onto the desktop. Entering the zone with an
 * accepted item closes the drawer and opens the screens overview. Dropping on the zone itself
 * closes both and asks Workspace to place the item in the first free cell of the current screen.
 * setLauncher must be called before any drag reaches the zone, because every callback uses the
 * launcher.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The drawer's "to desktop" zone, shown while a drag runs in the drawer. An app or folder dragged
 * over it closes the drawer and opens the screens overview, where it is dropped on a screen's
 * thumbnail (or held there to go to that screen). Dropped on the zone itself, it lands in the
 * first free cell of the current desktop screen.
 */
public class MoveZone extends LinearLayout implements DropTarget {
    private Launcher mLauncher;

    public MoveZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Only apps and folders are accepted, and onDragEnter uses the same test. That is why
        // onDrop can cast the payload to ItemInfo.
        return dragInfo instanceof ShortcutInfo || dragInfo instanceof FolderInfo;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Closes the drawer and the overview opened in onDragEnter before adding. If the current
        // screen has no free cell, addItemInFirstVacantCell returns false and the item is not
        // placed.
        mLauncher.closeAllApps(false);
        mLauncher.closeAllScreens(false);
        Workspace workspace = mLauncher.getWorkspace();
        workspace.addItemInFirstVacantCell((ItemInfo) dragInfo, workspace.getCurrentScreen());
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // The selected state marks the zone as hovered and is cleared again in onDragExit. It is
        // set even for payloads that are refused.
        setSelected(true);
        if (acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo)) {
            mLauncher.closeAllApps(false);
            mLauncher.showAllScreens(false, false);
        }
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        setSelected(false);
    }

    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, Rect recycle) {
        // No drop rectangle is estimated for this zone.
        return null;
    }
}
