/*
 * Drives the drawer's hide-apps view through LauncherTestBase and checks which apps the drawer
 * shows. toggle() opens the view as the drawer menu's second entry (menu(1)), taps rows by title
 * and saves or cancels. The test then counts the first apps page and the drawer's hidden list,
 * also after restart(), which reloads the model from the database. Tapping a checked row unchecks
 * it, so toggling Chess a second time brings it back.
 */
package mobi.rennovik.launcher2;

import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: the drawer menu's hide apps view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class HideAppsTest extends LauncherTestBase {

    @Test
    public void checkedAppsLeaveTheDrawerStayHiddenAfterARestartAndComeBackWhenUnchecked() {
        start();
        openDrawer();
        // Cancel keeps the change from happening: all 9 apps still show.
        toggle(false, "Weather");
        assertEquals(9, appsPage().getCount());

        toggle(true, "Chess", "Mail");
        // Two saved hides take the page from 9 apps to 7.
        assertEquals(7, appsPage().getCount());
        assertTrue(shownTitles().containsAll(List.of("Notes", "Weather")));
        // allMatch only proves that nothing else is hidden; the size of 2 after the restart proves
        // that both are.
        assertTrue(drawer().getHiddenApps().stream().allMatch(titled("Chess").or(titled("Mail"))));

        // The hidden set survives the restart because the new activity's model reloads it from the
        // database.
        restart();
        openDrawer();
        assertEquals(7, appsPage().getCount());
        assertEquals(2, drawer().getHiddenApps().size());

        toggle(true, "Chess");
        assertTrue(shownTitles().contains("Chess"));
        assertTrue(drawer().getHiddenApps().stream().allMatch(titled("Mail")));
        restart();
        openDrawer();
        // Chess's return makes 7 + 1 = 8.
        assertEquals(8, appsPage().getCount());
        assertTrue(shownTitles().contains("Chess"));
        assertFalse(shownTitles().contains("Mail"));
    }

    /** Opens hide apps from the drawer menu, toggles those apps and saves (or cancels). */
    private void toggle(boolean save, String... titles) {
        menu(1);
        AppsHideView view = shown(AppsHideView.class);
        ListView list = (ListView) view.findViewWithTag("app_list_selector");
        for (String title : titles) {
            View row = cell(list, titled(title));
            // The row's adapter position is passed as both position and id, the same as a real tap
            // on the row.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, position);
        }
        view.findViewById(save ? R.id.apps_hide_save_btn : R.id.apps_hide_cancel_btn).performClick();
        idle();
        // Both save and cancel must take the view off the drag layer.
        assertNull(shown(AppsHideView.class));
    }

    private List<String> shownTitles() {
        // String.valueOf turns each title into a String so it can be compared with the plain
        // names.
        return drawer().getApps().stream().map(a -> String.valueOf(a.mTitle)).collect(Collectors.toList());
    }
}
