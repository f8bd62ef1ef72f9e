package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.widget.RemoteViews;

/**
 * The launcher's widget manager as a bound provider sees it (MyAppWidgetManagerService): its
 * widget ids and their views go to the launcher's own widgets.
 */
interface IMyAppWidgetManagerService {
    int[] getAppWidgetIds(in ComponentName provider);

    void updateAppWidgetIds(in int[] appWidgetIds, in RemoteViews views);

    void updateAppWidgetProvider(in ComponentName provider, in RemoteViews views);

    boolean isRunning();
}
