/*
 * Checks that package-added and package-removed broadcasts sent while the app manager is open
 * update its uninstaller and App2SD lists. It uses AppManagerTestBase's start, view lookup, text
 * reading and tap helpers. install() adds Maps to the simulated package manager, broadcasts the
 * addition and waits until the total reads 8. Removals drop the package from the package manager
 * before broadcasting, so the reload no longer finds it. The last test removes an app while the
 * details are still loading.
 */
package mobi.rennovik.launcher2;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: installs and removals reach the uninstaller and App2SD pages while they are open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class PackageBroadcastTest extends AppManagerTestBase {
    static final String MAPS = "com.example.maps";

    @Test
    public void anInstalledAppJoinsThePagesAndARemovedOneLeaves() {
        start();
        ListView uninstaller = view(R.id.installed_apps_listview);
        ListView app2sd = view(R.id.listview_on_phone);
        install();
        // Seven apps plus Maps make a total of 8.
        assertEquals("8", text(R.id.app_manager_uninstaller_total_apps));
        // The uninstaller lists "title version" sorted by name, so Maps 6.0 falls between Mail and
        // Notes.
        assertEquals(asList("Alarm Clock 4.0", "Camera Plus 5.0", "Chess 1.0", "EZ Launcher 1.0", "Mail 7.0", "Maps 6.0",
                "Notes 3.0", "Weather 2.0"), texts(uninstaller, R.id.app_title));
        // The App2SD phone list keeps its own order, with Maps second.
        assertEquals(asList("Mail", "Maps", "Alarm Clock", "Notes", "Weather"), texts(app2sd, R.id.app_name));

        // Position 5 of the sorted list is Maps: Alarm Clock 0, Camera Plus 1, Chess 2, EZ
        // Launcher 3, Mail 4, Maps 5.
        tap(uninstaller, 5); // Maps is selected when it goes
        assertEquals("1", text(R.id.app_manager_uninstaller_selected_apps));
        // The package goes before the broadcast so the pages' reload no longer sees it.
        shadowOf(app.getPackageManager()).removePackage(MAPS);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAPS);
        assertEquals("7", text(R.id.app_manager_uninstaller_total_apps));
        // Removing the selected app also takes it out of the selection count.
        assertEquals("0", text(R.id.app_manager_uninstaller_selected_apps));
        // The list is back to the seven apps by name that UninstallerTest checks.
        assertEquals(UninstallerTest.BY_NAME, texts(uninstaller, R.id.app_title));
        assertEquals(asList("Mail", "Alarm Clock", "Notes", "Weather"), texts(app2sd, R.id.app_name));
    }

    @Test
    public void anInstalledAppRespectsTheFilterAndTheTabInUse() {
        start();
        ((EditText) view(R.id.app_manager_uninstaller_search_text)).setText("Ches");
        // The filter and the SD card tab are set before the install, so the new app must respect
        // both.
        click(R.id.layout_on_sdcard);
        install();
        assertEquals("8", text(R.id.app_manager_uninstaller_total_apps));
        // The total counts Maps, but the list shows only the filter's match.
        assertEquals(asList("Chess 1.0"), texts((ListView) view(R.id.installed_apps_listview), R.id.app_title));
        // The same list view shows the SD card tab, whose only app is Camera Plus, so Maps, on the
        // phone, stays out.
        assertEquals(asList("Camera Plus"), texts((ListView) view(R.id.listview_on_phone), R.id.app_name));

        click(R.id.app_manager_uninstaller_clear_search_btn);
        // Clearing the filter lets Maps appear in the uninstaller list.
        assertTrue(texts((ListView) view(R.id.installed_apps_listview), R.id.app_title).contains("Maps 6.0"));
        click(R.id.layout_on_phone);
        // Back on the phone tab, Maps sits second, as in the first test.
        assertEquals("Maps", texts((ListView) view(R.id.listview_on_phone), R.id.app_name).get(1));
    }

    @Test
    public void anAppRemovedWhileTheDetailsLoadLeavesThePages() {
        // The camera package's detail load is held, and the semaphore is released only after
        // Mail's removal is broadcast, so the removal lands mid-load.
        Semaphore camera = startHolding("com.example.camera");
        shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        camera.release();
        waitUntil(this::listsBound);
        // Seven apps less Mail give 6.
        assertEquals("6", text(R.id.app_manager_uninstaller_total_apps));
        assertFalse(texts((ListView) view(R.id.installed_apps_listview), R.id.app_title).contains("Mail 7.0"));
    }

    /** Maps (version 6, on the phone) is installed while the app manager is open. */
    private void install() {
        Device.addApp(app, MAPS, "Maps", 6, false, false, false, false);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAPS);
        // Polls instead of a single idle, since the total is updated only once the pages have
        // reloaded.
        waitUntil(() -> text(R.id.app_manager_uninstaller_total_apps).equals("8"));
    }
}
