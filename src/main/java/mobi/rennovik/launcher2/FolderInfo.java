/*
 * A folder item that supplies a default folder icon when none is set and handles delete by
 * removing itself from its container and then from the database. Action id -6 is ignored, and
 * every other action goes to the superclass.
 */
package mobi.rennovik.launcher2;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

/**
 * Represents a folder containing shortcuts or apps.
 */
class FolderInfo extends IconItemInfo {
    /**
     * Whether this folder has been opened
     */
    boolean opened;

    /**
     * Only set and read through the two accessors; nothing else in this class uses it.
     */
    private FolderShortcutInfo mFolderShortcutInfo = null;

    public FolderInfo() {
    }

    @Override
    public Bitmap getIcon(IconCache iconCache) {
        // Without a set icon, a new bitmap is built from the folder drawable on each call.
        if (mIcon == null) {
            return Utilities.createIconBitmap(iconCache.getContext().getResources().getDrawable(R.drawable.ic_launcher_folder), iconCache.getContext());
        } else {
            return super.getIcon(iconCache);
        }
    }

    @Override
    public void executeAction(EditAction action, final View view, final Launcher launcher) {
        switch (action.getId()) {
            case -6:
                // this action does nothing for folders
                break;
            case ACTION_DELETE:
                // delete the folder from the drawer or the desktop, then from the database
                if (container == -200L) {
                    ArrayList<IconItemInfo> lst = new ArrayList<IconItemInfo>();
                    lst.add(this);
                    if (this instanceof FolderInfo) {
                        launcher.getAllAppsView().removeFolders(lst);
                    } else {
                        launcher.getAllAppsView().removeApps(lst);
                    }
                } else {
                    launcher.removeDesktopItem(this);
                }
                // The database deletion runs for either container, after the item is removed from
                // the view.
                launcher.getModel().deleteItemFromDatabase(launcher, this);
                break;
            default:
                super.executeAction(action, view, launcher);
                break;
        }
    }

    public void setFolderShortcutInfo(FolderShortcutInfo folderShotcutInfo) {
        mFolderShortcutInfo = folderShotcutInfo;
    }

    public FolderShortcutInfo getFolderShortcutInfo() {
        return mFolderShortcutInfo;
    }

}
