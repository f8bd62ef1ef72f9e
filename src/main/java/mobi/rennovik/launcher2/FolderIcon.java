/*
 * Shows a UserFolderInfo, with the title and icon taken from the launcher's IconCache when init is
 * called, and accepts dragged apps into it. acceptDrop compares the dragged app's component with
 * the folder's contents. onDrop builds a new item, adds it to the folder, writes it to the
 * database under the folder's id and asks the drawer to refresh that folder. init must run before
 * any drop, since it sets the launcher and the folder.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A drawer folder's cell: its icon over its title. An app dropped on it joins the folder unless
 * the folder already holds it.
 */
public class FolderIcon extends TextView implements DropTarget {
    private Launcher mLauncher;
    private UserFolderInfo mInfo;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Launcher launcher, UserFolderInfo info) {
        mLauncher = launcher;
        mInfo = info;
        IconCache iconCache = launcher.getIconCache();
        setText(info.getTitle(iconCache));
        // The icon is drawn above the text at the bitmap's own size.
        setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(info.getIcon(iconCache)), null, null);
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // Anything other than an app is refused, as is any drop before init.
        if (!(dragInfo instanceof ShortcutInfo) || mInfo == null) {
            return false;
        }
        ComponentName component = ((ShortcutInfo) dragInfo).intent.getComponent();
        for (ShortcutInfo item : mInfo.contents) {
            // Entries without an intent, or a dragged app without a component, never count as
            // duplicates, so such an app is always accepted.
            if (item.intent != null && component != null && component.equals(item.intent.getComponent())) {
                return false;
            }
        }
        return true;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo) {
        // A new ShortcutInfo built from the dragged one is what gets changed and stored below.
        ShortcutInfo item = new ShortcutInfo((ShortcutInfo) dragInfo);
        // A new row in the items table, with the folder as its container.
        item.id = ItemInfo.NO_ID;
        mInfo.add(item);
        mLauncher.getModel().addItemToDatabase(mLauncher, item, mInfo.id, 0, 0, 0, false);
        // The drawer takes a list, so the one folder is wrapped in a list.
        ArrayList<UserFolderInfo> folders = new ArrayList<UserFolderInfo>();
        folders.add(mInfo);
        mLauncher.getAllAppsView().updateFolders(folders);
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
