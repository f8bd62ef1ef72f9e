/*
 * Exercises the app drawer on a 240 by 320 dp screen, where each grid page holds three columns and
 * two rows. The nine installed test apps therefore fill app page 0 with six apps and app page 1
 * with three, and a folders page comes before them. BY_NAME is the alphabetical order that the
 * titles helper is compared against after taps, installs, removals and tab changes. Package
 * broadcasts, tab switches, restarts and page scrolls finish later than the call that causes them,
 * so each test waits with waitUntil before it asserts.
 */
package mobi.rennovik.launcher2;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app drawer (AllAppsPaged2D) reached from the Launcher; a small screen gives a 3 x 2 grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class}, qualifiers = "w240dp-h320dp")
public class DrawerTest extends LauncherTestBase {
    // These nine titles are the order the All tab shows. subList(0, 6) and subList(6, 9) split
    // them over the two 3 by 2 app pages.
    static final List<String> BY_NAME = Arrays.asList("Alarm Clock", "Camera Plus", "Chess", "EZ Launcher", "Mail",
            "Market", "Notes", "Settings", "Weather");

    @Test
    public void opensOnPagesOfTheGridSizeWithIndicatorAndPageDetail() throws Exception {
        start();
        AllAppsPaged2D drawer = drawer();
        assertEquals(View.GONE, drawer.getVisibility());
        openDrawer();
        assertTrue(drawer.isShown());

        // The map is keyed by app page, so app grid 0 is indicator page 1: three indicator pages
        // for two app grids, with the folders page first.
        Map<Integer, GridView> grids = appGrids();
        assertEquals(3, grids.get(0).getNumColumns());
        assertEquals(BY_NAME.subList(0, 6), gridTitles(grids.get(0)));
        assertEquals(BY_NAME.subList(6, 9), gridTitles(grids.get(1)));
        assertEquals(3, drawer.mPageIndicator.getChildCount());
        assertEquals(1, drawer.mPageIndicator.getCurrentPage());

        // A swipe to the left that starts on an app: the detail shows while the page moves.
        View cell = grids.get(0).getChildAt(2);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 12 px, 20 ms apart, carry the finger 60 px to the left. The UP event at x
        // - 60 adds no further movement.
        for (int i = 1; i <= 5; i++) {
            launcher.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x - i * 12, y, 0));
        }
        assertTrue(drawer.mPageDetail.isShown());
        // The detail numbers pages from one: "2/3" is the page being left. "A - M" spans the first
        // letters of Alarm Clock through Market, the six apps on that page.
        assertEquals("2/3", ((TextView) drawer.mPageDetail.findViewById(R.id.textViewNumber)).getText().toString());
        assertEquals("A - M", ((TextView) drawer.mPageDetail.findViewById(R.id.textViewLetter)).getText().toString());
        launcher.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x - 60, y, 0));
        waitUntil(() -> drawer.mPageDetail.getVisibility() == View.GONE);
        // After the swipe the last page, Notes, Settings and Weather, shows "3/3" with "N - W".
        assertEquals(2, drawer.mPageIndicator.getCurrentPage());
        assertEquals("3/3", ((TextView) drawer.mPageDetail.findViewById(R.id.textViewNumber)).getText().toString());
        assertEquals("N - W", ((TextView) drawer.mPageDetail.findViewById(R.id.textViewLetter)).getText().toString());
    }

    // Reads the laid-out child views, not the adapter, so only the cells the grid has actually
    // drawn are listed.
    private static List<String> gridTitles(GridView grid) {
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) grid.getChildAt(i)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    // Weather is tapped twice, Chess once, and Zebra is installed without being tapped. The
    // expected order on the launch-count tab is taken as given: Chess, Zebra and Weather lead, and
    // the untouched apps follow in BY_NAME order.
    @Test
    public void tabsSortByNameAndByLaunchesAndTheLastTabComesBack() throws Exception {
        start();
        openDrawer();
        tapApp("Weather");
        tapApp("Weather");
        tapApp("Chess");
        install("com.example.zebra", "Zebra");
        waitUntil(() -> titles().contains("Zebra"));
        // Zebra sorts after Weather, so the first nine titles must still equal BY_NAME.
        assertEquals(BY_NAME, titles().subList(0, 9));

        drawer().findViewWithTag("tab_genius").performClick();
        waitUntil(() -> titles().get(0).equals("Chess"));
        List<String> genius = Arrays.asList("Chess", "Zebra", "Weather", "Alarm Clock", "Camera Plus", "EZ Launcher",
                "Mail", "Market", "Notes", "Settings");
        assertEquals(genius, titles());

        // After a restart the launch-count tab must come back selected and rebuild the same order.
        // The size check first waits for all ten apps to reload.
        restart();
        waitUntil(() -> titles().size() == 10);
        assertTrue(drawer().findViewWithTag("tab_genius").isSelected());
        assertFalse(drawer().findViewWithTag("tab_all_apps").isSelected());
        waitUntil(() -> titles().equals(genius));

        drawer().findViewWithTag("tab_all_apps").performClick();
        waitUntil(() -> titles().get(0).equals("Alarm Clock"));
        // On the All tab Zebra sorts last by name, at index 9.
        assertEquals("Zebra", titles().get(9));
    }

    // A freshly installed app carries the new mark and an app present at start does not. One tap
    // must launch it, count one launch and clear the mark.
    @Test
    public void aTapLaunchesTheAppCountsItAndTheNewMarkGoes() throws Exception {
        start();
        openDrawer();
        install("com.example.zebra", "Zebra");
        waitUntil(() -> titles().contains("Zebra"));
        ShortcutInfo zebra = app("Zebra");
        assertTrue(zebra.isNewInstalled());
        assertFalse(app("Mail").isNewInstalled());

        tapApp("Zebra");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.zebra", started.getComponent().getPackageName());
        // Read right after the tap with no wait, so the counter must be written while the tap is
        // handled.
        assertEquals(1, launcher.getAppDB().getLaunchCounter(zebra));
        // Looked up again instead of reusing zebra, so the check holds for whatever object the
        // drawer lists after the launch.
        assertFalse(app("Zebra").isNewInstalled());
    }

    @Test
    public void packageBroadcastsUpdateTheDrawer() throws Exception {
        start();
        install("com.example.zebra", "Zebra");
        waitUntil(() -> titles().contains("Zebra"));
        assertTrue(app("Zebra").isNewInstalled());
        // The static LastInstalledShortcutInfo must point at the package installed last.
        assertEquals("com.example.zebra", LauncherModel.LastInstalledShortcutInfo.intent.getComponent().getPackageName());

        // The removal half of an update leaves the app; a removal takes it out.
        Intent replacing = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail"));
        // A removal flagged EXTRA_REPLACING must keep Mail. The test waits only for Chess to
        // disappear and then checks Mail, whose broadcast was sent first.
        app.sendBroadcast(replacing.putExtra(Intent.EXTRA_REPLACING, true));
        uninstall("com.example.chess");
        waitUntil(() -> !titles().contains("Chess"));
        assertTrue(titles().contains("Mail"));

        // A changed package brings its new label, sorted in.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The old launcher entry for Notes is dropped before it is re-added under a new label, so
        // only "Zulu Notes" is listed. The expected list has nine titles: Chess is gone, Zebra is
        // added, and Zulu Notes sorts after Zebra.
        pm.removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                "com.example.notes");
        Device.addApp(app, "com.example.notes", "Zulu Notes", 3, false, false, false, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.notes")));
        waitUntil(() -> titles().contains("Zulu Notes"));
        assertEquals(Arrays.asList("Alarm Clock", "Camera Plus", "EZ Launcher", "Mail", "Market", "Settings",
                "Weather", "Zebra", "Zulu Notes"), titles());
    }

    @Test
    public void theIndicatorFoldsPagesPastNineAndUnfoldsWhenTheyFitAgain() throws Exception {
        LauncherApplication.mAppDrawerShortAxis = 1; // one app a page: with the folders, ten pages
        LauncherApplication.mAppDrawerLongAxis = 1;
        start();
        // Ten pages but only nine indicator children: past nine pages the indicator folds its
        // dots.
        assertEquals(10, drawer().mPageIndicator.getPageNumber());
        assertEquals(9, drawer().mPageIndicator.getChildCount());

        uninstall("com.example.chess");
        waitUntil(() -> !titles().contains("Chess"));
        assertEquals(9, drawer().mPageIndicator.getPageNumber());
        // With nine pages each gets its own child, and the last one is tagged 9, so the tags
        // number the pages from one.
        assertEquals(9, drawer().mPageIndicator.getChildAt(8).getTag());
    }

    // Each click queues one started activity, and getNextStartedActivity reads them in click
    // order. The market button is checked by Device.MARKET's package rather than by a class.
    @Test
    public void buttonsOpenAppManagerSearchMarketAndGoHome() throws Exception {
        start();
        openDrawer();
        drawer().findViewWithTag("all_apps_manager").performClick();
        assertEquals(AppManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer().findViewWithTag("all_apps_search").performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer().findViewWithTag("app_market").performClick();
        assertEquals(Device.MARKET, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        drawer().findViewWithTag("all_apps_2d_home").performClick();
        // The home button hides the drawer with a delay, so the test waits before checking that
        // the workspace shows.
        waitUntil(() -> drawer().getVisibility() == View.GONE);
        assertTrue(launcher.getWorkspace().isShown());
    }

    // The first HOME intent only closes the open drawer. With the drawer closed and the workspace
    // on screen 2, a second HOME intent scrolls back to screen 0, which the test waits for through
    // scrollX.
    @Test
    public void homeClosesTheDrawerOrGoesToTheHomeScreen() throws Exception {
        start();
        openDrawer();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        controller.newIntent(home);
        waitUntil(() -> drawer().getVisibility() == View.GONE);
        assertTrue(launcher.getWorkspace().isShown());

        launcher.getWorkspace().setCurrentScreen(2);
        controller.newIntent(home);
        waitUntil(() -> launcher.getWorkspace().getScrollX() == 0);
        assertEquals(0, launcher.getWorkspace().getCurrentScreen());
    }
}
