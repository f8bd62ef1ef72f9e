/*
 * Removes whatever is dropped on it. An app opens the system uninstall request for its package,
 * and a folder runs its own delete action. Hover is shown through setSelected between enter and
 * exit. setLauncher must be called before any drop arrives.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The drawer's uninstall zone, shown while a drag runs in the drawer. An app dropped on it asks
 * to uninstall its package; a folder dropped on it is deleted.
 */
public class UninstallZone extends LinearLayout implements DropTarget {
    private Launcher mLauncher;

    public UninstallZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Only apps and folders are accepted, which is why onDrop's else branch can cast to
        // FolderInfo.
        return dragInfo instanceof ShortcutInfo || dragInfo instanceof FolderInfo;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        if (dragInfo instanceof ShortcutInfo) {
            // The package name comes from the app's intent. If no activity handles the uninstall
            // request, Utilities shows a toast instead.
            Utilities.uninstallPackage(mLauncher,
                    mLauncher.getPackageNameFromIntent(((ShortcutInfo) dragInfo).intent));
        } else {
            ((FolderInfo) dragInfo).executeAction(new EditAction(ItemInfo.ACTION_DELETE, 0, 0), null, mLauncher);
        }
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        setSelected(true);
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
