/*
 * Grid-size dialog for the app drawer. It reads the short and long axis counts from preferences,
 * falling back to the LauncherApplication defaults, and writes the chosen counts back through
 * Preferences.
 */
package mobi.rennovik.launcher2;

import mobi.rennovik.launcher2.settings.Preferences;

public class AppDrawerGridSizeSetDialog extends GridSizeSetDialog {
	@Override
	int getShortAxisValue() {
		return Preferences.getAppDrawerShortAxisValue(this, LauncherApplication.mAppDrawerShortAxis);
	}

	int getLongAxisValue() {
		return Preferences.getAppDrawerLongAxisValue(this, LauncherApplication.mAppDrawerLongAxis);
	}

	void setShortAxisValue(int gridColumnValue) {
		Preferences.setAppDrawerShortAxisValue(this, gridColumnValue);
	}

	void setLongAxisValue(int gridRowValue) {
		Preferences.setAppDrawerLongAxisValue(this, gridRowValue);
	}	
}
