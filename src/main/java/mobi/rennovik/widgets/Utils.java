/*
 * Four overloads that each send an ACTION_UPDATE_MYWIDGET broadcast with no target component. They
 * differ in payload: either a RemoteViews under remoteview or a MySimpleRemoteViews under
 * simpleremoteview. They also differ in how the widget is named: either an id array under id or a
 * flattened component name under componentname.
 */
package mobi.rennovik.widgets;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import mobi.intuitit.android.widget.MySimpleRemoteViews;

public class Utils {

	private static final String UPDATE_MYWIDGET_ACTION = "mobi.rennovik.launcher2.ACTION_UPDATE_MYWIDGET";

	public Utils() {
	}

	public static void updateAppWidget(Context context, RemoteViews views,
			int[] appWidgetId) {
		Intent intent = new Intent();
		intent.setAction(Utils.UPDATE_MYWIDGET_ACTION);
		intent.putExtra("remoteview", views);
		intent.putExtra("id", appWidgetId);
		context.sendBroadcast(intent);
	}

	public static void updateAppWidget(Context context, RemoteViews views,
			String componentname) {
		Intent intent = new Intent();
		intent.setAction(Utils.UPDATE_MYWIDGET_ACTION);
		intent.putExtra("remoteview", views);
		intent.putExtra("componentname", componentname);
		context.sendBroadcast(intent);
	}

	public static void updateAppWidget(Context context,
			MySimpleRemoteViews views, int[] appWidgetId) {
		Intent intent = new Intent();
		intent.setAction(Utils.UPDATE_MYWIDGET_ACTION);
		intent.putExtra("id", appWidgetId);
		intent.putExtra("simpleremoteview", views);
		context.sendBroadcast(intent);
	}

	public static void updateAppWidget(Context context,
			MySimpleRemoteViews views, String componentname) {
		Intent intent = new Intent();
		intent.setAction(Utils.UPDATE_MYWIDGET_ACTION);
		// The cast selects the int[] overload of putExtra, so the intent carries an id extra whose
		// value is null.
		intent.putExtra("id", (int[]) null);
		intent.putExtra("simpleremoteview", views);
		intent.putExtra("componentname", componentname);
		context.sendBroadcast(intent);
	}
}
