/*
 * Builds and publishes the RemoteViews for a search bar widget. Tapping the text opens Launcher
 * with ACTION_SEARCH. If any activity handles speech recognition, the button starts a voice web
 * search; otherwise it shows a magnifying glass and opens the same search. On the first build a
 * scan for one specific package stores its result in default SharedPreferences, and later builds
 * skip the scan. onUpdate sends the views to AppWidgetManager and also broadcasts them through
 * Utils under this provider's component name.
 */
package mobi.rennovik.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.RemoteViews;

import java.util.List;

import mobi.rennovik.launcher2.Launcher;
import mobi.rennovik.launcher2.R;

public class SearchWidget extends AppWidgetProvider {

	public static final String SEARCH_BOX_STAT = "SearchBoxStat";
	public static final String SEARCH_BOX_EXIST = "SearchBoxExist";
	public static final String SEARCH_BOX_UNCHECK = "SearchBoxUnCheck";
	public static final String SEARCH_BOX_NOEXIST = "SearchBoxNoExist";
	/**
	 * Overwritten by every getSearchWidgetViews call and shared across all instances.
	 */
	public static boolean cotainVioceSearch = false;
	private static SearchWidget sInstance;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		intent.getAction();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			// getClass makes the name match the concrete provider, so a subclass broadcasts under
			// its own name.
			ComponentName cname = new ComponentName(context, getClass());

			RemoteViews views = SearchWidget.getSearchWidgetViews(context, appWidgetId);

			AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
			appWidgetMgr.updateAppWidget(appWidgetId, views);

			Utils.updateAppWidget(context, views, cname.flattenToString());
		}

	}

	public static RemoteViews getSearchWidgetViews(Context context, int appWidgetId) {

		String search_box_stat = SearchWidget.getSearchBoxStat(context);
		// The scan runs only while the stored state is unchecked; once EXIST or NOEXIST is stored
		// it is never repeated.
		if (search_box_stat.equals(SEARCH_BOX_UNCHECK)) {
			SearchWidget.checkSearchBoxExist(context);
		}

		cotainVioceSearch = checkVoiceSearchExist(context);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.search);

		Intent searchIntent = new Intent(context, Launcher.class);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		// Using the widget id as request code keeps different widgets' PendingIntents apart; with
		// flags 0 a matching existing one is reused unchanged.
		PendingIntent pi = PendingIntent.getActivity(context, appWidgetId,
				searchIntent, 0);
		views.setOnClickPendingIntent(R.id.search_widget_text, pi);

		if (!cotainVioceSearch) {
			views.setImageViewResource(R.id.search_widget_voice_btn,
					R.drawable.magnifying_glass);
			views.setOnClickPendingIntent(R.id.search_widget_voice_btn, pi);
		} else {
			Intent voicesearchIntent = new Intent("android.speech.action.WEB_SEARCH");
			voicesearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			voicesearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

			// This has the same request code as the text PendingIntent, but its different action
			// keeps the two distinct.
			PendingIntent piVoice = PendingIntent.getActivity(context,
					appWidgetId, voicesearchIntent, 0);
			views.setOnClickPendingIntent(R.id.search_widget_voice_btn, piVoice);
		}
		return views;
	}

	public static void checkSearchBoxExist(Context c) {
		PackageInfo p = null;
		List<PackageInfo> packs = c.getPackageManager()
				.getInstalledPackages(0);
		// The first exact name match stores EXIST and returns; if nothing matches, NOEXIST is
		// stored.
		for (int i = 0; i < packs.size(); i++) {
			p = packs.get(i);
			if (p.packageName.equals("com.google.android.googlequicksearchbox")) {
				setSearchBoxStat(c, SEARCH_BOX_EXIST);
				return;
			}
		}
		setSearchBoxStat(c, SEARCH_BOX_NOEXIST);
	}

	public static boolean checkVoiceSearchExist(Context c) {
		final PackageManager pm = c.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			return false;
		}
		return true;
	}

	public static void setSearchBoxStat(Context context, String stat) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the state is saved before the caller continues.
		sharedPreferences.edit().putString(SEARCH_BOX_STAT, stat).commit();
	}

	public static String getSearchBoxStat(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to UNCHECK when nothing is stored, which triggers the package scan.
		return prefs.getString(SEARCH_BOX_STAT, SEARCH_BOX_UNCHECK);
	}

}
