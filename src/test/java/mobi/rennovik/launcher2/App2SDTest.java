/*
 * Drives the app manager's App2SD page against the played Device. It checks that the sample apps
 * fall into the on-phone, SD-card and phone-only tabs, that a move off the card shows up after a
 * resume, and that a widget provider warns before its app details open. It also checks that the
 * lists still bind when size answers are slow or refused. Each test begins from Device.play, run
 * by the base class before each test, and start waits until all four pages have bound their lists.
 */
package mobi.rennovik.launcher2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: App2SD sorts the user apps into on-phone, SD and phone-only tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class App2SDTest extends AppManagerTestBase {

    @Test
    public void theTabsListTheAppsByWhereTheyAreStored() {
        start();
        // All three tabs reuse this one ListView, and clicking a tab layout swaps what it shows.
        ListView apps = view(R.id.listview_on_phone);
        // Movable apps on the phone, largest first.
        assertEquals(asList("Mail", "Alarm Clock", "Notes", "Weather"), texts(apps, R.id.app_name));
        // Mail, version 7, gets 7 MB of code, 1.75 MB of data and 0.4375 MB of cache from Device.
        // The three add up to 9.1875 MB, shown rounded as 9.2MB.
        assertEquals("9.2MB", texts(apps, R.id.app_size).get(0));
        click(R.id.layout_on_sdcard);
        assertEquals(asList("Camera Plus"), texts(apps, R.id.app_name));
        click(R.id.layout_phone_only);
        // Chess lands here because Device installs it with INSTALL_LOCATION_INTERNAL_ONLY.
        assertEquals(asList("EZ Launcher", "Chess"), texts(apps, R.id.app_name));
        // Rows in the phone-only tab show the no-move status image.
        assertEquals(R.drawable.app_manager_app2sd_no_move, statusImage(apps, 0));
        // The empty-list message stays hidden while the tab has rows.
        assertEquals(View.GONE, view(R.id.noapp_msg_textview).getVisibility());
    }

    @Test
    public void anAppMovedOffTheCardLeavesTheSdTabOnReturn() {
        start();
        ListView apps = view(R.id.listview_on_phone);
        click(R.id.layout_on_sdcard);
        // Moved to the phone from its app info screen, then back to the app manager.
        Device.addApp(app, "com.example.camera", "Camera Plus", 5, false, false, false, false);
        // Pause then resume stands in for the trip to app info and back. The assertions below hold
        // only if the lists are rebuilt on resume.
        controller.pause().resume();

        // With the SD tab empty, the list is hidden and the no-card message takes its place.
        assertEquals(View.VISIBLE, view(R.id.noapp_msg_textview).getVisibility());
        assertEquals(app.getString(R.string.no_sdcard_msg), text(R.id.noapp_msg_textview));
        assertEquals(View.GONE, apps.getVisibility());
        click(R.id.layout_on_phone);
        // Camera Plus, at version 5, totals 6.5625 MB, so it slots between Mail at 9.1875 MB and
        // Alarm Clock at 5.25 MB.
        assertEquals(asList("Mail", "Camera Plus", "Alarm Clock", "Notes", "Weather"), texts(apps, R.id.app_name));
        assertEquals(View.GONE, view(R.id.noapp_msg_textview).getVisibility());
    }

    @Test
    public void aRiskyAppWarnsBeforeAppInfoAndOthersGoStraightThere() {
        start();
        ListView apps = view(R.id.listview_on_phone);
        assertEquals(R.drawable.app_manager_app2sd_can_move_risk, statusImage(apps, 3)); // Weather, a widget provider
        assertEquals(R.drawable.app_manager_app2sd_can_move, statusImage(apps, 0));

        // Index 3 is Weather, which Device registers as a widget provider. Tapping it must show
        // the risk dialog and start nothing yet.
        tap(apps, 3);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_manager_app2sd_move_risk_title), shadowOf(warning).getTitle().toString());
        assertEquals(0, started().size());
        // Only the positive button goes on to app details. The looper is idled so anything the
        // click posted runs before started() reads.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("package:com.example.weather", started().get(0).getDataString());

        tap(apps, 0); // Mail
        // The latest dialog is still the same object, so tapping Mail opened no new warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        // started() returns only what began since its last call, so index 0 is Mail's intent.
        Intent info = started().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.mail", info.getDataString());
    }

    @Test
    public void theListsWaitForTheSizesWithoutHoldingTheScreen() {
        // With no permits, every size answer blocks on its binder thread, so the pages stay in
        // their loading state.
        Device.answering = new Semaphore(0);
        // The activity is built directly because start would wait for the sizes and time out.
        controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> activity.mUninstaller.mAppList != null); // the pages have the app list
        assertEquals(View.VISIBLE, view(R.id.AppSDProgressBarLoadingHint).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.UninstallerProgressBarLoadingHint).getVisibility());
        // The cache total stays empty until size answers arrive.
        assertEquals("", text(R.id.cache_size_text));

        // 100 permits cover every size query of the played packages at once.
        Device.answering.release(100);
        waitUntil(() -> text(R.id.cache_size_text).length() > 0);
        assertEquals(asList("Mail", "Alarm Clock", "Notes", "Weather"),
                texts((ListView) view(R.id.listview_on_phone), R.id.app_name));
    }

    @Test
    public void aRefusedSizeQueryDoesNotHoldTheListsBack() {
        // The shadow now throws SecurityException for Chess's size query.
        Device.REFUSED.add("com.example.chess");
        start();
        click(R.id.layout_phone_only);
        // Chess still appears, so a failed query keeps neither its row out nor the binding that
        // start waits for.
        assertEquals(asList("EZ Launcher", "Chess"), texts((ListView) view(R.id.listview_on_phone), R.id.app_name));
    }

    // Reads which drawable resource the row's status image was created from.
    private static int statusImage(ListView list, int position) {
        ImageView image = (ImageView) row(list, position).findViewById(R.id.appsd_status_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
