package mobi.rennovik.launcher2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The launcher's stored settings, kept in the default shared preferences.
 */
public class Preferences {
	private static final String KEY_SCREEN_SHORT_AXIS = "screen_short_axis_cells";
	private static final String KEY_SCREEN_LONG_AXIS = "screen_long_axis_cells";
	private static final String KEY_APP_DRAWER_SHORT_AXIS = "app_drawer_short_axis_cells";
	private static final String KEY_APP_DRAWER_LONG_AXIS = "app_drawer_long_axis_cells";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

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
}
