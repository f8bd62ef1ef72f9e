/*
 * Robolectric tests for the task manager screen, driven through helpers from the base class: start
 * opens it, view, row and texts read the list, tap and longPress act on rows, and click presses
 * buttons. Running processes and free memory come from the shadowed ActivityManager, so a test
 * changes them through shadowOf(am()) before the action that reads them again, which is the kill
 * button or refresh. The whitelist is read straight from the worker's shared preferences, which is
 * how the tests see that a tap, a select-all or a restart changed it. Every test assumes four
 * listed apps (Mail, Notes, Settings, Weather) plus an alarm clock that runs but is not listed.
 */
package mobi.rennovik.launcher2;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the task manager lists running apps, keeps a whitelist and kills the selected ones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class TaskManagerTest extends AppManagerTestBase {

    // Covers the whole flow: the first list and its counters, a tap that keeps Mail, then a kill
    // that removes the three rows still selected.
    @Test
    public void listsRunningAppsAndKillsTheSelectedOnes() {
        start();
        ListView tasks = view(R.id.ListViewTasks);
        // Alarm Clock runs too, but is on the default ignore list.
        assertEquals(asList("Mail", "Notes", "Settings", "Weather"), texts(tasks, R.id.task_title));
        // The counter counts listed rows, so the ignored alarm clock is not part of the 4.
        assertEquals("4", text(R.id.app_manager_task_title_running_apps));
        // Free memory is shown in megabytes with one decimal place.
        assertEquals("412.0MB", text(R.id.app_manager_task_title_free_memory));
        View mail = row(tasks, 0);
        // Each row shows its own process's memory use, which is how Mail's row gets 3.2MB.
        assertEquals("3.2MB", ((TextView) mail.findViewById(R.id.app_manager_text_ram)).getText().toString());
        assertNotNull(((ImageView) mail.findViewById(R.id.task_icon)).getDrawable());

        // Rows start selected and a tap unselects one. The check below reads row 0 again because
        // the tap may rebind the row view.
        tap(tasks, 0); // Mail is kept
        assertEquals(View.INVISIBLE, row(tasks, 0).findViewById(R.id.selectedBar).getVisibility());
        // Unselecting a row adds its package to the stored whitelist.
        assertEquals("com.example.mail", whitelist());
        // Free memory is changed before the kill, so the 600.0MB expected afterwards can only come
        // from a fresh read after killing, not from the value shown at start.
        setAvailableMemory(600);
        click(R.id.ButtonKillTask);

        assertEquals(asList("Mail"), texts(tasks, R.id.task_title));
        assertEquals("1", text(R.id.app_manager_task_title_running_apps));
        assertEquals("600.0MB", text(R.id.app_manager_task_title_free_memory));
        // What is left running is the whitelisted Mail, the ignored alarm clock and the launcher
        // itself, in the shadow's order, while Notes, Settings and Weather were killed.
        assertEquals(asList("com.example.mail", "com.android.alarmclock", app.getPackageName()), runningPackages());
    }

    // A whitelist entry written by a tap must come back after a restart and still spare its app
    // from the kill.
    @Test
    public void theWhitelistSurvivesARestart() {
        start();
        tap((ListView) view(R.id.ListViewTasks), 0);
        restart();

        ListView tasks = view(R.id.ListViewTasks);
        // After the restart Mail's row is unselected again, while Notes (row 1) keeps the default
        // selected bar.
        assertEquals(View.INVISIBLE, row(tasks, 0).findViewById(R.id.selectedBar).getVisibility());
        assertEquals(View.VISIBLE, row(tasks, 1).findViewById(R.id.selectedBar).getVisibility());
        click(R.id.ButtonKillTask);
        assertEquals(asList("Mail"), texts(tasks, R.id.task_title));
    }

    // Select-all works as a toggle. Because every row starts selected, the first press clears all
    // rows and whitelists them, and the second press selects them all again.
    @Test
    public void selectAllTogglesEveryRowAndTheWhitelist() {
        start();
        ListView tasks = view(R.id.ListViewTasks);
        click(R.id.ImageBtnSelectAll); // all start selected: this clears them
        for (int i = 0; i < 4; i++) {
            assertEquals(View.INVISIBLE, row(tasks, i).findViewById(R.id.selectedBar).getVisibility());
        }
        // The whitelist is stored as one string of packages joined by '|', in the list's order.
        assertEquals("com.example.mail|com.example.notes|com.android.settings|com.example.weather", whitelist());
        click(R.id.ButtonKillTask);
        // With nothing selected the kill stops no process, so the counter stays at 4.
        assertEquals("4", text(R.id.app_manager_task_title_running_apps));

        click(R.id.ImageBtnSelectAll);
        assertEquals(View.VISIBLE, row(tasks, 3).findViewById(R.id.selectedBar).getVisibility());
        // After everything is selected again the stored whitelist reads empty, so no row is
        // spared.
        assertEquals("", whitelist());
    }

    @Test
    public void refreshFindsNewlyStartedAppsAndLeavesTheForegroundOneOut() {
        start();
        // A mutable copy of the current processes gets the new camera process and Mail's raised
        // importance, and then replaces the shadow's list as a whole.
        List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>(am().getRunningAppProcesses());
        procs.add(Device.process("com.example.camera", 1205, RunningAppProcessInfo.IMPORTANCE_SERVICE));
        for (RunningAppProcessInfo p : procs) {
            if (p.processName.equals("com.example.mail")) {
                p.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND; // the user went to Mail
            }
        }
        // The shadow now returns the edited list. The screen only sees it once refresh asks for it
        // again.
        shadowOf(am()).setProcesses(procs);

        click(R.id.ButtonRefresh);
        ListView tasks = view(R.id.ListViewTasks);
        // The list is polled until the new app shows, because the refreshed rows are not in place
        // right after the click.
        waitUntil(() -> texts(tasks, R.id.task_title).contains("Camera Plus"));
        // Mail, now in the foreground, is left out, and the newly found Camera Plus sorts first by
        // title.
        assertEquals(asList("Camera Plus", "Notes", "Settings", "Weather"), texts(tasks, R.id.task_title));
        assertEquals("3.3MB", texts(tasks, R.id.app_manager_text_ram).get(0)); // measured for its pid
        // One row was added and one dropped, so the count is still 4.
        assertEquals("4", text(R.id.app_manager_task_title_running_apps));
    }

    @Test
    public void longPressMenuKillsSwitchesToOrShowsAppInfo() {
        start();
        ListView tasks = view(R.id.ListViewTasks);
        longPress(tasks, 1); // Notes
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notes", shadowOf(menu).getTitle().toString());
        // The menu has four items. The test uses 0 (kill), 2 (switch to) and 3 (app info), and
        // does not exercise item 1.
        assertEquals(4, shadowOf(menu).getItems().length);
        assertEquals("", whitelist()); // a long press is no tap
        shadowOf(menu).clickOnItem(2); // switch to
        Intent switchTo = started().get(0);
        assertEquals("com.example.notes.Main", switchTo.getComponent().getClassName());
        // The flag bit is checked by masking, so other flags set on the intent do not affect the
        // assertion.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, switchTo.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        longPress(tasks, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // app info
        Intent info = started().get(0);
        // App info opens the system details page of the row's package, given as a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());

        longPress(tasks, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // kill
        // A kill from the menu stops only the long-pressed app, while the other listed apps keep
        // running.
        assertFalse(runningPackages().contains("com.example.notes"));
        assertTrue(runningPackages().contains("com.example.mail"));
    }

    // Reads the whitelist under the worker's own preference file and key. The default "" makes a
    // list that was never written look the same as one that was emptied.
    private String whitelist() {
        return app.getSharedPreferences(TaskManagerWorker.AppManagerSharedPreferenceName, Context.MODE_PRIVATE)
                .getString(TaskManagerWorker.AppManagerWhiteListSharedPreferenceName, "");
    }

    private ActivityManager am() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // Collects process names in the shadow's order. Tests compare them with package names because
    // these processes are named after their packages.
    private List<String> runningPackages() {
        List<String> pkgs = new ArrayList<String>();
        for (RunningAppProcessInfo p : am().getRunningAppProcesses()) {
            pkgs.add(p.processName);
        }
        return pkgs;
    }

    // Megabytes are turned into bytes with long arithmetic (1024L), so the product cannot overflow
    // int. For example, 600 gives 629145600 bytes, and total memory is fixed at 1024 MB.
    private void setAvailableMemory(int mb) {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = mb * 1024L * 1024;
        mem.totalMem = 1024L * 1024 * 1024;
        shadowOf(am()).setMemoryInfo(mem);
    }
}
