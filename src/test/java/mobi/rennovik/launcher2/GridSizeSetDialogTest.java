/*
 * Checks the two grid-size dialog activities as a user would use them, ending with the values they
 * store in preferences. open() runs a dialog to resumed and drains the main looper, and drag()
 * then moves a wheel through the activity's window. A tap on save or cancel follows, and the test
 * reads the stored preferences. drag() sends touch() a down, move and up that share one down time,
 * so the wheel sees one stroke. killed() reads Robolectric's record of the process killing itself:
 * save stores and kills, cancel only finishes.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import mobi.rennovik.launcher2.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid size dialogs; on this screen the drawer fits 4 x 6 cells, so the wheels run 3..5 and 3..7. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class GridSizeSetDialogTest {
    // Default handed to the preference getters, so a result of -1 means the key was never written.
    private static final int NONE = -1;

    private static <T extends Activity> T open(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        // Draining the looper runs the layout and setup work the activity posted, so the wheels
        // have their sizes and positions before a drag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A finger drag on the wheel, dy pixels down (negative: up), through the activity's window. */
    private static void drag(Activity activity, int wheelId, int dy) {
        View wheel = activity.findViewById(wheelId);
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        float x = at[0] + wheel.getWidth() / 2f;
        // The stroke starts half of dy away from the centre so it is centred on the wheel. With dy
        // = -60 and a wheel 200 px high at top 0, it runs from 130 to 70 and stays inside the
        // view.
        float y = at[1] + wheel.getHeight() / 2f - dy / 2f;
        // All three events carry this down time, which makes them one gesture rather than three
        // separate taps.
        long t = SystemClock.uptimeMillis();
        touch(activity, t, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, t, MotionEvent.ACTION_MOVE, x, y + dy);
        touch(activity, t, MotionEvent.ACTION_UP, x, y + dy);
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Only the event time moves on; meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // dispatchTouchEvent handles the event synchronously, so it can go back to the pool right
        // away.
        event.recycle();
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void saveStoresTheWheelValuesAndEndsTheProcess() {
        AppDrawerGridSizeSetDialog dialog = open(AppDrawerGridSizeSetDialog.class);
        // The wheels stand at the drawer's 4 x 6; one item (48 px) up the short wheel gives 5.
        drag(dialog, R.id.short_axis_wheelview, -60);
        // Save writes both wheels, finishes the dialog and ends the process; the asserts below
        // check all three.
        dialog.findViewById(R.id.save_button).performClick();

        assertEquals(5, Preferences.getAppDrawerShortAxisValue(dialog, NONE));
        assertEquals(6, Preferences.getAppDrawerLongAxisValue(dialog, NONE));
        assertTrue(dialog.isFinishing());
        assertTrue(killed());
    }

    @Test
    public void storedValuesOutsideTheWheelRangeFallBackToTheCalculatedSize() {
        // Stored values outside 3..calculated+1 show the calculated size; the range's ends are kept.
        LauncherApplication.mScreenShortAxisCells = 6;
        // Both screen cell counts are set outside the wheels' 3..calculated+1 ranges. Saving
        // without a drag must store the fallback, asserted as 4 x 6.
        LauncherApplication.mScreenLongAxisCells = 2;
        ScreenGridSizeSetDialog screen = open(ScreenGridSizeSetDialog.class);
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(4, Preferences.getScreenShortAxisValue(screen, NONE));
        assertEquals(6, Preferences.getScreenLongAxisValue(screen, NONE));
        // Saving the screen dialog writes only the screen keys; the drawer key stays unset.
        assertEquals(NONE, Preferences.getAppDrawerShortAxisValue(screen, NONE));

        // 3 is the short wheel's lower end (3..5) and 7 the long wheel's upper end (3..7), so both
        // are in range and must survive a save unchanged.
        Preferences.setAppDrawerShortAxisValue(screen, 3);
        Preferences.setAppDrawerLongAxisValue(screen, 7);
        AppDrawerGridSizeSetDialog drawer = open(AppDrawerGridSizeSetDialog.class);
        drawer.findViewById(R.id.save_button).performClick();
        assertEquals(3, Preferences.getAppDrawerShortAxisValue(drawer, NONE));
        assertEquals(7, Preferences.getAppDrawerLongAxisValue(drawer, NONE));
    }

    @Test
    public void cancelOnlyFinishes() {
        ScreenGridSizeSetDialog dialog = open(ScreenGridSizeSetDialog.class);
        // The long wheel is moved first, so the asserts show that cancel drops a changed value.
        drag(dialog, R.id.long_axis_wheelview, 60);
        dialog.findViewById(R.id.cancel_button).performClick();

        assertTrue(dialog.isFinishing());
        assertFalse(killed());
        // Preferences are read through the application, since they are app-wide and the finishing
        // dialog is not needed.
        assertEquals(NONE, Preferences.getScreenShortAxisValue(RuntimeEnvironment.getApplication(), NONE));
        assertEquals(NONE, Preferences.getScreenLongAxisValue(RuntimeEnvironment.getApplication(), NONE));
    }
}
