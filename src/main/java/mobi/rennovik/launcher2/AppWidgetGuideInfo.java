/*
 * Describes a widget guide item by its item type, a resource name and a component, and reports the
 * component's package as its package name.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.view.View;

public class AppWidgetGuideInfo extends ItemInfo implements ItemInfo.ItemPackage {
    public int widgetCheckStatus = 0;
    public View view;
    public String srcResName;
    public ComponentName component;

    @Override
    public String getPackageName(Launcher launcher) {
        // component must be non-null, or this throws NullPointerException.
        return component.getPackageName();
    }

    public AppWidgetGuideInfo(int _itemType, String _srcResName, ComponentName _component) {
        itemType = _itemType;
        srcResName = _srcResName;
        component = _component;
    }
}
