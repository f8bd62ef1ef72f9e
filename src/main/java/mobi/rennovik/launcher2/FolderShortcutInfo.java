/*
 * A shortcut item that points to a folder: it borrows the folder's title and stores the folder's
 * database id as its intent. Both constructors set itemType to 5.
 */
package mobi.rennovik.launcher2;

import android.content.ContentValues;
import android.graphics.Bitmap;

public class FolderShortcutInfo extends IconItemInfo {
    /**
     * The database id of the folder this shortcut points to
     */
    public long intentId;
    public FolderInfo folderInfo;

    public FolderShortcutInfo() {
        itemType = 5;
    }

    /**
     * Copies the folder's position, spans, gesture flag and title, stores the folder's id as
     * intentId, and sets container to NO_ID instead of copying it.
     */
    public FolderShortcutInfo(FolderInfo info) {
        super();
        this.intentId = info.id;
        this.container = NO_ID;
        this.screen = info.screen;
        this.cellX = info.cellX;
        this.cellY = info.cellY;
        this.isGesture = info.isGesture;
        itemType = 5;
        mTitle = info.mTitle;
        spanX = info.spanX;
        spanY = info.spanY;
        folderInfo = info;
    }

    @Override
    public CharSequence getTitle(IconCache iconCache) {
        return folderInfo != null ? folderInfo.getTitle(iconCache) : "";
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // The id is written as its decimal string, so 42 becomes "42".
        values.put("intent", "" + intentId);
    }

    @Override
    public Bitmap getIcon(IconCache iconCache) {
        if (mIcon == null) {
            return Utilities.createIconBitmap(iconCache.getContext().getResources().getDrawable(R.drawable.ic_launcher_folder), iconCache.getContext());
        }
        return super.getIcon(iconCache);
    }

    /**
     * Requires folderInfo to be a UserFolderInfo or null; a plain FolderInfo makes the cast throw
     * ClassCastException.
     */
    public UserFolderInfo getFolderInfo() {
        return (UserFolderInfo) folderInfo;
    }

    @Override
    public String toString() {
        // Without an attached folder the shortcut describes itself.
        return folderInfo != null ? "Item(id=" + folderInfo.id + " type=" + folderInfo.itemType + ")"
                : super.toString();
    }
}
