/*
 * Defines how the launcher drives its all-apps drawer. An implementation receives the Launcher and
 * DragController. It takes zoom levels, optionally animated. It receives app and folder lists
 * through the set, add, update and remove calls, and can report its hidden apps and current app
 * list.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;

public interface AllAppsView {

    /**
     * Listener given a float zoom value through zoomed.
     */
    interface Watcher {
        public void zoomed(float zoom);
    }

    boolean isVisible();
    boolean isOpaque();
    void setLauncher(Launcher launcher);
    void setDragController(DragController dragController);

    void zoom(float zoom, boolean animate);

    void surrender();

    void updateApps(ArrayList<? extends IconItemInfo> list);

    void updateFolders(ArrayList<? extends IconItemInfo> list);
    
    void onAddFolderMenuPerformed();

    void dumpState();

    void addFolders(ArrayList<? extends IconItemInfo> list);

    void addApps(ArrayList<? extends IconItemInfo> list);

    void removeApps(ArrayList<? extends IconItemInfo> list);

    void removeFolders(ArrayList<? extends IconItemInfo> list);

    void removeFolderItem(ItemInfo item);

    void setApps(ArrayList<? extends IconItemInfo> list);

    void setFolders(ArrayList<? extends IconItemInfo> list);

    void locateApp(ComponentName cn);

    void onClose();

    List<IconItemInfo> getHiddenApps();

    ArrayList<? extends IconItemInfo> getApps();
    
    /**
     * resetPage moves the view back to its first apps page.
     */
    void notifyDataSetChanged(boolean resetPage);
    
    void sortApps();
    

}
