/*
 * Reads and writes launcher settings in the default SharedPreferences in two ways. Static methods
 * that take a Context cover the grid sizes of the screens and the drawer. An instance built by
 * init covers the drawer tab, folder-page hiding, the default screen and the screen count. The
 * instance also hands out two shared comparators for sorting drawer items, and
 * getCurrentDrawerComparator picks one of them from the stored tab. getInstance returns null until
 * init has run, and every write commits before it returns.
 */
package mobi.rennovik.launcher2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Comparator;

import mobi.rennovik.launcher2.IconItemInfo;
import mobi.rennovik.launcher2.ShortcutInfo;

/**
 * The launcher's stored settings, kept in the default shared preferences, and the drawer's sort
 * orders. The instance is set up by LauncherApplication through init.
 */
public class Preferences {
	private static final String KEY_APP_DRAWER_LAST_USING_TAB = "app_drawer_last_using_tab";
	private static final String KEY_FOLDERS_PAGE_HIDING = "folders_page_hiding";
	private static final String KEY_DEFAULT_SCREEN = "default_screen";
	private static final String KEY_SCREEN_COUNT = "screen_count";
	private static final String KEY_SCREEN_SHORT_AXIS = "screen_short_axis_cells";
	private static final String KEY_SCREEN_LONG_AXIS = "screen_long_axis_cells";
	private static final String KEY_APP_DRAWER_SHORT_AXIS = "app_drawer_short_axis_cells";
	private static final String KEY_APP_DRAWER_LONG_AXIS = "app_drawer_long_axis_cells";

	/**
	 * The default preferences are fetched again on each call, so the static accessors keep no
	 * state of their own.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putInt(Context context, String key, int value) {
		// commit writes synchronously on the calling thread.
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * The grid sizes have no stored defaults, so each getter returns defValue until its setter has
	 * run once.
	 */
	public static int getScreenShortAxisValue(Context context, int defValue) {
		return prefs(context).getInt(KEY_SCREEN_SHORT_AXIS, defValue);
	}

	public static void setScreenShortAxisValue(Context context, int value) {
		putInt(context, KEY_SCREEN_SHORT_AXIS, value);
	}

	public static int getScreenLongAxisValue(Context context, int defValue) {
		return prefs(context).getInt(KEY_SCREEN_LONG_AXIS, defValue);
	}

	public static void setScreenLongAxisValue(Context context, int value) {
		putInt(context, KEY_SCREEN_LONG_AXIS, value);
	}

	public static int getAppDrawerShortAxisValue(Context context, int defValue) {
		return prefs(context).getInt(KEY_APP_DRAWER_SHORT_AXIS, defValue);
	}

	public static void setAppDrawerShortAxisValue(Context context, int value) {
		putInt(context, KEY_APP_DRAWER_SHORT_AXIS, value);
	}

	public static int getAppDrawerLongAxisValue(Context context, int defValue) {
		return prefs(context).getInt(KEY_APP_DRAWER_LONG_AXIS, defValue);
	}

	public static void setAppDrawerLongAxisValue(Context context, int value) {
		putInt(context, KEY_APP_DRAWER_LONG_AXIS, value);
	}

	private static Preferences sInstance;

	private final SharedPreferences mPrefs;

	private Preferences(Context context) {
		mPrefs = prefs(context);
	}

	public static void init(Context context) {
		// Calling init again replaces the instance, and both instances read the same default
		// preferences file.
		sInstance = new Preferences(context.getApplicationContext());
	}

	public static Preferences getInstance() {
		// Null until init has run.
		return sInstance;
	}

	/** By title, ignoring case. */
	private static final Comparator<IconItemInfo> NAME_COMPARATOR = new Comparator<IconItemInfo>() {
		public int compare(IconItemInfo a, IconItemInfo b) {
			// A null title sorts as the empty string, so untitled items come before every titled
			// one.
			String ta = a.mTitle != null ? a.mTitle.toString() : "";
			String tb = b.mTitle != null ? b.mTitle.toString() : "";
			return ta.compareToIgnoreCase(tb);
		}
	};

	/** Most launched first, then by title. */
	private static final Comparator<IconItemInfo> LAUNCH_COUNT_COMPARATOR = new Comparator<IconItemInfo>() {
		public int compare(IconItemInfo a, IconItemInfo b) {
			// An item that is not a ShortcutInfo counts as 0 launches. For example, it sorts after
			// a shortcut launched 3 times and falls back to title order against one that was never
			// launched.
			int ca = a instanceof ShortcutInfo ? ((ShortcutInfo) a).getLaunchCount() : 0;
			int cb = b instanceof ShortcutInfo ? ((ShortcutInfo) b).getLaunchCount() : 0;
			// Explicit branches pick the order, so counts 5 and 2 give -1 and put the 5 first.
			// Equal counts fall back to title order.
			return ca != cb ? (ca > cb ? -1 : 1) : NAME_COMPARATOR.compare(a, b);
		}
	};

	public Comparator<IconItemInfo> getAppNameComparator() {
		return NAME_COMPARATOR;
	}

	/**
	 * Folders share the app title order.
	 */
	public Comparator<IconItemInfo> getFolderNameComparator() {
		return NAME_COMPARATOR;
	}

	public Comparator<IconItemInfo> getLaunchCountComparator() {
		return LAUNCH_COUNT_COMPARATOR;
	}

	/**
	 * The order of the drawer's stored tab: launch count on the genius tab (1), else by name.
	 */
	public Comparator<IconItemInfo> getCurrentDrawerComparator() {
		// Any stored tab other than 1, including the default 0, sorts by title.
		return getAppDrawerLastUsingTab() == 1 ? LAUNCH_COUNT_COMPARATOR : NAME_COMPARATOR;
	}

	public int getAppDrawerLastUsingTab() {
		// 0 until a tab has been saved.
		return mPrefs.getInt(KEY_APP_DRAWER_LAST_USING_TAB, 0);
	}

	public void saveAppDrawerLastUsingTab(int tab) {
		mPrefs.edit().putInt(KEY_APP_DRAWER_LAST_USING_TAB, tab).commit();
	}

	public boolean getFoldersPageHiding() {
		// false when never stored.
		return mPrefs.getBoolean(KEY_FOLDERS_PAGE_HIDING, false);
	}

	public int getDefaultScreen() {
		return mPrefs.getInt(KEY_DEFAULT_SCREEN, 0);
	}

	/** The home screen (HOME and the start show it). */
	public void setDefaultScreen(int screen) {
		mPrefs.edit().putInt(KEY_DEFAULT_SCREEN, screen).commit();
	}

	public int getScreenCount() {
		// Three screens until a count has been saved.
		return mPrefs.getInt(KEY_SCREEN_COUNT, 3);
	}

	public void setScreenCount(int count) {
		mPrefs.edit().putInt(KEY_SCREEN_COUNT, count).commit();
	}
}
