/*
 * A drop target that is visible only during some drags. It is shown by a direct call to the
 * no-argument onDragStart and hidden by onDragEnd, which DragController sends to its listeners
 * after every drag. While the finger is over it the view is selected, so its drawable can show
 * that state. Dropping a folder's item removes that item from the drawer folder and deletes its
 * database row; drops from other sources are accepted and change nothing.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The desktop trash. Hidden normally; a drag out of a folder (or of the screens overview) shows
 * it through onDragStart(), and it hides when the drag ends. A folder's item dropped on it leaves
 * that folder; anything else dropped on it just ends the drag.
 */
public class DeleteZone extends ImageView implements DropTarget, DragController.DragListener {
    private Launcher mLauncher;

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void onDragStart() {
        setVisibility(VISIBLE);
        // Brought to the front so it draws above its siblings.
        bringToFront();
    }

    /**
     * The listener form does nothing, so a drag shows the zone only when onDragStart() is called
     * directly.
     */
    public void onDragStart(DragSource source, Object info, int dragAction) {
    }

    public void onDragEnd() {
        setSelected(false);
        setVisibility(GONE);
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Accepting everything makes any drop here complete, so the source's onDropCompleted gets
        // success true.
        return true;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Only folder items are deleted: the drawer loses the item first, then its row leaves the
        // database.
        if (source instanceof Folder) {
            ItemInfo info = (ItemInfo) dragInfo;
            mLauncher.getAllAppsView().removeFolderItem(info);
            mLauncher.getModel().deleteItemFromDatabase(mLauncher, info);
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
        return null;
    }
}
