/*
 * A drawer folder, item type 2, that keeps its apps in an in-memory list. add appends without
 * checking, so the same item can appear twice.
 */
package mobi.rennovik.launcher2;

import java.util.ArrayList;

/**
 * A folder the user made in the drawer (item type 2); its contents are stored with the folder's
 * id as their container.
 */
public class UserFolderInfo extends FolderInfo {
    ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    public UserFolderInfo() {
        itemType = 2;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
    }
}
