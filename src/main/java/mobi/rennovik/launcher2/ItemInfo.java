/*
 * Holds the fields every launcher item shares: its database id, type, container, screen, cell and
 * span. onAddToDatabase writes them to ContentValues, and subclasses extend it with their own
 * columns. Long-press editing goes through getAvailableActions, which offers delete here while the
 * two helpers add app info and market entries. executeAction then runs the chosen entry by its id.
 */
package mobi.rennovik.launcher2;

import android.content.ContentValues;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the launcher: an app, a shortcut, a folder or a widget, in the drawer, on the desktop
 * or in a folder. Item types: 0 application, 1 shortcut, 2 user folder, 3 live folder, 4 widget,
 * 5 folder shortcut. Containers: -100 desktop, -101 dock, -200 drawer, a folder's id for its contents.
 */
public class ItemInfo {
    static final int NO_ID = -1;

    public static final int ACTION_DELETE = -1;
    public static final int ACTION_APP_INFO = -2;
    public static final int ACTION_MARKET = -3;

    /** The row id in the database; -1 until the item is stored. */
    public long id = NO_ID;
    public int itemType;
    public long container = NO_ID;
    /**
     * Screen and cells stay -1 until the item is placed; spans default to one cell.
     */
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public boolean isGesture = false;

    /** Items that belong to a package offer its app info and store page. */
    public interface ItemPackage {
        String getPackageName(Launcher launcher);
    }

    public ItemInfo() {
    }

    void onAddToDatabase(ContentValues values) {
        values.put("itemType", itemType);
        values.put("container", container);
        values.put("screen", screen);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
        values.put("isGesture", isGesture ? 1 : 0);
    }

    public List<EditAction> getAvailableActions(View v, Launcher launcher) {
        List<EditAction> actions = new ArrayList<EditAction>();
        actions.add(new EditAction(ACTION_DELETE, R.drawable.trash, R.string.menu_delete));
        return actions;
    }

    public void executeAction(EditAction action, View view, Launcher launcher) {
        switch (action.getId()) {
            case ACTION_DELETE:
                // The view is removed from the desktop before the database row is deleted.
                launcher.removeDesktopItem(this);
                launcher.getModel().deleteItemFromDatabase(launcher, this);
                break;
            case ACTION_APP_INFO:
                // Both package actions cast this to ItemPackage, so only items implementing it may
                // offer them through the helpers below.
                Utilities.showApplicationInfo(launcher, ((ItemPackage) this).getPackageName(launcher));
                break;
            case ACTION_MARKET:
                Utilities.gotoMarket(launcher, ((ItemPackage) this).getPackageName(launcher));
                break;
            // Unknown action ids do nothing.
            default:
                break;
        }
    }

    /**
     * The View and Launcher arguments are not read; the entry is appended to the caller's list.
     */
    protected void addAppInfoAction(View v, List<EditAction> actions, Launcher launcher) {
        actions.add(new EditAction(ACTION_APP_INFO, R.drawable.app_manager_indicator_info, R.string.details));
    }

    protected void addMarketActions(View v, List<EditAction> actions, Launcher launcher) {
        actions.add(new EditAction(ACTION_MARKET, R.drawable.market_button, R.string.update));
    }

    @Override
    public String toString() {
        return "Item(id=" + id + " type=" + itemType + " container=" + container + " screen=" + screen
                + " cell=" + cellX + "," + cellY + ")";
    }
}
