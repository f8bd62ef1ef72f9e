/*
 * Grid-size dialog for the home screen: it reads the current cell counts from
 * LauncherApplication's static fields and writes new short-axis and long-axis values through
 * Preferences.
 */
package mobi.rennovik.launcher2;

import mobi.rennovik.launcher2.settings.Preferences;

public class ScreenGridSizeSetDialog extends GridSizeSetDialog {
    @Override
    int getShortAxisValue() {
        return LauncherApplication.mScreenShortAxisCells;
    }

    @Override
    int getLongAxisValue() {
        return LauncherApplication.mScreenLongAxisCells;
    }

    @Override
    void setShortAxisValue(int gridColumnValue) {
        Preferences.setScreenShortAxisValue(this, gridColumnValue);
    }

    @Override
    void setLongAxisValue(int gridRowValue) {
        Preferences.setScreenLongAxisValue(this, gridRowValue);
    }
}
