/*
 * Robolectric tests for the uninstaller screen: listing the user apps with size and date, the
 * selection counters, select-all, the name filter, the sort dialog and the long-press menu.
 * Uninstall, info, share and store actions are checked only through the intents the screen starts,
 * as returned by started(), so no package is really removed. The seven user apps appear under
 * BY_NAME in name order, and the system app Settings is never listed.
 */
package mobi.rennovik.launcher2;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the uninstaller lists user apps, filters, sorts and uninstalls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class UninstallerTest extends AppManagerTestBase {
    // Expected row titles in the default order, each built from the label and the version name.
    // This is also the full list that clearing the filter must bring back.
    static final List<String> BY_NAME = asList("Alarm Clock 4.0", "Camera Plus 5.0", "Chess 1.0",
            "EZ Launcher 1.0", "Mail 7.0", "Notes 3.0", "Weather 2.0");

    @Test
    public void listsUserAppsAndUninstallsTheSelectedOnes() {
        start();
        ListView apps = view(R.id.installed_apps_listview);
        assertEquals(BY_NAME, texts(apps, R.id.app_title)); // not the system app Settings
        View mail = row(apps, 4);
        assertEquals("9.2MB", ((TextView) mail.findViewById(R.id.app_size)).getText().toString());
        // The expected date is computed rather than typed in: the base time plus seven days in
        // milliseconds, formatted with the same pattern in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L + 7 * 86400000L)),
                ((TextView) mail.findViewById(R.id.app_last_modified)).getText().toString());
        assertEquals("7", text(R.id.app_manager_uninstaller_total_apps));
        // Nothing is selected when the screen opens.
        assertEquals("0", text(R.id.app_manager_uninstaller_selected_apps));

        // Rows 2 and 4 in name order are Chess and Mail, and each tap adds one to the selected
        // counter.
        tap(apps, 2);
        tap(apps, 4);
        assertEquals("2", text(R.id.app_manager_uninstaller_selected_apps));
        click(R.id.uninstall_selected_apps_button);
        List<String> uninstalled = new ArrayList<String>();
        for (Intent i : started()) {
            assertEquals(Intent.ACTION_DELETE, i.getAction());
            uninstalled.add(i.getDataString());
        }
        // Uninstalling starts one ACTION_DELETE per selected app, in list order, each with a
        // package: URI.
        assertEquals(asList("package:com.example.chess", "package:com.example.mail"), uninstalled);
    }

    @Test
    public void selectAllSelectsEveryAppAndThenNone() {
        start();
        click(R.id.app_manager_uninstaller_select_all);
        assertEquals("7", text(R.id.app_manager_uninstaller_selected_apps));
        click(R.id.uninstall_selected_apps_button);
        // One delete intent is started for each of the seven apps.
        assertEquals(7, started().size());

        click(R.id.app_manager_uninstaller_select_all);
        assertEquals("0", text(R.id.app_manager_uninstaller_selected_apps));
        click(R.id.uninstall_selected_apps_button);
        // With nothing selected, uninstall starts no activity.
        assertEquals(0, started().size());
    }

    @Test
    public void theNameFilterNarrowsTheListAndClearBringsItBack() {
        start();
        ListView apps = view(R.id.installed_apps_listview);
        ((EditText) view(R.id.app_manager_uninstaller_search_text)).setText("MA");
        // The filter ignores case: "MA" matches only Mail, since no other title contains those two
        // letters in a row.
        assertEquals(asList("Mail 7.0"), texts(apps, R.id.app_title));
        click(R.id.app_manager_uninstaller_clear_search_btn);
        // Clearing empties the search field, and through the filter that restores the whole list.
        assertEquals("", text(R.id.app_manager_uninstaller_search_text));
        assertEquals(BY_NAME, texts(apps, R.id.app_title));
    }

    @Test
    public void aSortOrderChosenInTheDialogIsAppliedAndKeptByTheFilter() {
        start();
        click(R.id.app_manager_uninstaller_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers six sort orders, and position 0, the name order shown at start, is
        // checked.
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // The sort constant also serves as the item's position in the dialog list.
        shadowOf(dialog).clickOnItem(AppListBaseAdapter.SORT_BY_SIZE_ASC);
        // Idling the main looper lets work left pending by the click run before the dialog state
        // and the list are checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ListView apps = view(R.id.installed_apps_listview);
        assertEquals(asList("Chess 1.0", "EZ Launcher 1.0", "Weather 2.0", "Notes 3.0", "Alarm Clock 4.0", "Camera Plus 5.0", "Mail 7.0"),
                texts(apps, R.id.app_title));
        ((EditText) view(R.id.app_manager_uninstaller_search_text)).setText("e");
        // The filter keeps the chosen size order. "e" matches any title with an e in either case,
        // so "EZ Launcher" stays while Alarm Clock and Mail drop out.
        assertEquals(asList("Chess 1.0", "EZ Launcher 1.0", "Weather 2.0", "Notes 3.0", "Camera Plus 5.0"),
                texts(apps, R.id.app_title));
    }

    @Test
    public void theSortButtonWaitsForTheList() {
        // The returned semaphore keeps the app list loading. While it is held, the sort button
        // must open no dialog, and releasing it at the end lets loading finish.
        java.util.concurrent.Semaphore loading = startHolding("com.example.camera");
        click(R.id.app_manager_uninstaller_sort);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        loading.release();
    }

    @Test
    public void longPressMenuUninstallsShowsInfoSharesOrOpensTheStorePage() {
        start();
        ListView apps = view(R.id.installed_apps_listview);
        List<Intent> intents = new ArrayList<Intent>();
        // Each of the four menu items gets its own long press and fresh menu on the Mail row.
        for (int item = 0; item < 4; item++) {
            longPress(apps, 4); // Mail
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Mail 7.0", shadowOf(menu).getTitle().toString());
            assertEquals("0", text(R.id.app_manager_uninstaller_selected_apps)); // a long press selects nothing
            shadowOf(menu).clickOnItem(item);
            // Intents from every round are collected, so index i below is what menu item i
            // started.
            intents.addAll(started());
        }
        assertEquals(4, intents.size());
        assertEquals(Intent.ACTION_DELETE, intents.get(0).getAction());
        assertEquals("package:com.example.mail", intents.get(0).getDataString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intents.get(1).getAction());
        assertEquals("package:com.example.mail", intents.get(1).getDataString());
        assertEquals(Intent.ACTION_SEND, intents.get(2).getAction());
        // The share text ends with the web store page for the package, after a space.
        assertTrue(intents.get(2).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" http://market.android.com/details?id=com.example.mail"));
        // The last item opens the store app's details page for the package.
        assertEquals("market://details?id=com.example.mail", intents.get(3).getDataString());

        // No store on the device: the user is told, the app goes on.
        shadowOf(app).checkActivities(true);
        longPress(apps, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // With activity checking on, the shadow refuses intents that no activity resolves, so
        // opening the store fails and the screen shows the activity_not_found toast instead of
        // ending.
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
