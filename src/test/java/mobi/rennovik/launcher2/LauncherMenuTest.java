/*
 * Checks the popup menu that the MENU key opens on the home screen and in the drawer. entries()
 * finds the menu's GridView anywhere in its content view and reads each cell's "text"-tagged
 * label. choose() taps an entry by label and asserts the menu then closed. Entries that start an
 * activity are checked through the next started intent, and entries shown inside the launcher by
 * counting views of a type on the drag layer. The update entry is checked by the latest toast
 * after the "CheckUpdate" threads have been joined.
 */
package mobi.rennovik.launcher2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MENU key's PopupMenu: the home entries, the drawer entries, the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class})
public class LauncherMenuTest extends LauncherTestBase {

    // Depth-first: the view itself is tested first, then each child in order, and the first
    // GridView found wins. null means there is none.
    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = grid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    private static List<String> entries(PopupWindow menu) {
        GridView grid = grid(menu.getContentView());
        List<String> entries = new ArrayList<String>();
        // Only laid-out children are read, so every entry must be on screen to be listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            entries.add(((TextView) grid.getChildAt(i).findViewWithTag("text")).getText().toString());
        }
        return entries;
    }

    /** Opens the menu and taps the entry. */
    private void choose(String entry) {
        PopupWindow menu = pressMenu();
        GridView grid = grid(menu.getContentView());
        // The label's index in entries() is also the child index, since entries are read from the
        // grid's children in order.
        int position = entries(menu).indexOf(entry);
        grid.performItemClick(grid.getChildAt(position), position, position);
        assertFalse(menu.isShowing());
    }

    private String nextStartedClass() {
        // Each call consumes one started intent, so successive calls check successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeMenuOpensGridSizeAndAppManagerAndASecondMenuClosesIt() throws Exception {
        start();
        PopupWindow menu = pressMenu();
        assertTrue(menu instanceof PopupMenu);
        assertTrue(menu.isShowing());
        assertEquals(Arrays.asList("Screens", "Widgets", "Screen grid size", "App manager", "Check for update"), entries(menu));
        // A second MENU press while the menu is showing closes it rather than opening another.
        pressMenu();
        assertFalse(menu.isShowing());

        choose("Screen grid size");
        assertEquals(ScreenGridSizeSetDialog.class.getName(), nextStartedClass());
        choose("App manager");
        assertEquals(AppManagerActivity.class.getName(), nextStartedClass());

        // Screens is handled inside the launcher: it shows the all-screens overview and opens no
        // dialog.
        choose("Screens");
        idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.all_screens_view).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void drawerMenuAddsAFolderHidesAppsAndSetsTheGridSize() throws Exception {
        start();
        openDrawer();
        assertEquals(Arrays.asList("Add folder", "Hide apps", "Drawer grid size"), entries(pressMenu()));
        pressMenu();

        choose("Add folder");
        assertEquals(1, countChildren(FolderTitleEditor.class));
        // Add folder switches the drawer to page 0, the folders page, while the title editor
        // shows.
        assertEquals(0, drawer().mPageIndicator.getCurrentPage());
        launcher.findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, countChildren(FolderTitleEditor.class));

        choose("Hide apps");
        assertEquals(1, countChildren(AppsHideView.class));
        // Back closes the hide-apps view, leaving no instance on the drag layer.
        launcher.onBackPressed();
        assertEquals(0, countChildren(AppsHideView.class));

        choose("Drawer grid size");
        assertEquals(AppDrawerGridSizeSetDialog.class.getName(), nextStartedClass());
    }

    private int countChildren(Class<?> type) {
        int count = 0;
        for (int i = 0; i < launcher.mDragLayer.getChildCount(); i++) {
            count += type.isInstance(launcher.mDragLayer.getChildAt(i)) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void checkForUpdateReportsWithAToast() throws Exception {
        // With the server reporting version 1, the start-up check starts no activity and the menu
        // check toasts the no-update message.
        versions.put(app.getPackageName(), 1);
        start();
        joinUpdateChecks();
        assertNull(shadowOf(app).getNextStartedActivity());
        choose("Check for update");
        joinUpdateChecks();
        assertEquals(launcher.getString(R.string.notify_no_update_msg), ShadowToast.getTextOfLatestToast());

        // serve() restarts the server so that it answers with version 2, and the next check toasts
        // the update message.
        versions.put(app.getPackageName(), 2);
        serve();
        choose("Check for update");
        joinUpdateChecks();
        assertEquals(launcher.getString(R.string.notify_update_msg), ShadowToast.getTextOfLatestToast());
    }
}
