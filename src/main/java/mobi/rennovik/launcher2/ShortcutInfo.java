/*
 * Holds one launchable entry (intent, title and icon) plus the drawer's hidden flag, new-installed
 * mark and launch count. The copy constructor gives a dragged item its own intent. getIcon loads
 * the icon lazily from IconCache by the intent's component. onAddToDatabase adds the intent, as a
 * URI string, to the columns the superclass writes. The edit actions extend the inherited list
 * with app-info and market entries.
 */
package mobi.rennovik.launcher2;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An app (a launcher activity) or a shortcut: its intent, title and icon, with the drawer's
 * hidden flag, new-installed mark and launch count.
 */
public class ShortcutInfo extends IconItemInfo implements ItemInfo.ItemPackage {
    public Intent intent;
    /** Installed since the drawer was first filled and not launched yet. */
    public boolean newInstalled;
    boolean hidden;
    int launchCount;

    public ShortcutInfo() {
        // Item type 0 marks an app or shortcut; UserFolderInfo uses 2.
        itemType = 0;
    }

    /** A copy, as drags take one. */
    public ShortcutInfo(ShortcutInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screen = info.screen;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        isGesture = info.isGesture;
        mTitle = info.mTitle;
        mIcon = info.mIcon;
        // The intent is copied, so changing the copy's intent leaves the original alone. Title and
        // icon are shared references.
        intent = info.intent == null ? null : new Intent(info.intent);
        newInstalled = info.newInstalled;
        hidden = info.hidden;
        launchCount = info.launchCount;
    }

    @Override
    public Bitmap getIcon(IconCache iconCache) {
        // Looks the icon up only while none is cached. With no intent or no component, the result
        // stays null.
        if (mIcon == null && intent != null && intent.getComponent() != null) {
            mIcon = iconCache.getIcon(intent.getComponent(), null);
        }
        return mIcon;
    }

    public boolean isNewInstalled() {
        return newInstalled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void markAsHidden() {
        hidden = true;
    }

    public void markAsNotHidden() {
        hidden = false;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // Written as a URI string with no flags; a null intent writes a null column.
        values.put("intent", intent != null ? intent.toUri(0) : null);
    }

    @Override
    public List<EditAction> getAvailableActions(View v, Launcher launcher) {
        // The inherited actions come first, then app info, then market actions, and the list keeps
        // that order.
        List<EditAction> actions = super.getAvailableActions(v, launcher);
        addAppInfoAction(v, actions, launcher);
        addMarketActions(v, actions, launcher);
        return actions;
    }

    @Override
    public String getPackageName(Launcher launcher) {
        // Launcher derives the package name from this entry's intent.
        return launcher.getPackageNameFromIntent(intent);
    }

    @Override
    public String toString() {
        return "ShortcutInfo(title=" + mTitle + " intent=" + intent + " " + super.toString() + ")";
    }

    /**
     * Logs the list size, then each entry's toString on its own indented line.
     */
    public static void dumpShortcutInfoList(String tag, String label, ArrayList<? extends IconItemInfo> list) {
        MyLog.d(tag, label + " size=" + list.size());
        for (IconItemInfo info : list) {
            MyLog.d(tag, "   " + info);
        }
    }
}
