/*
 * Represents a desktop widget as its provider plus the widget id it is bound to. When the item is
 * saved, the id column is added after the parent's columns. When a delete action runs, the
 * parent's handling comes first, and then the id is released in MyAppWidgetService.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.view.View;

import mobi.intuitit.android.widget.MyAppWidgetService;

/**
 * A widget placed on the desktop (item type 4): the provider and the widget id bound to it in
 * MyAppWidgetService. Its view is the frame the widget's views show in.
 */
public class LauncherAppWidgetInfo extends AppWidgetGuideInfo {
    /**
     * Set once in the constructor. LauncherModel rebuilds this item from the stored appWidgetId
     * column when that value is 0 or more.
     */
    public final int appWidgetId;

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName provider) {
        super(4, null, provider);
        this.appWidgetId = appWidgetId;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("appWidgetId", appWidgetId);
    }

    /** A deleted widget gives its id back. */
    @Override
    public void executeAction(EditAction action, View view, Launcher launcher) {
        super.executeAction(action, view, launcher);
        if (action.getId() == ACTION_DELETE) {
            MyAppWidgetService.getInstance(launcher).deleteAppWidgetId(appWidgetId);
        }
    }
}
