/*
 * Starts the Launcher through LauncherTestBase and checks what the user sees and what it sends
 * out. It covers the workspace built from the stored screen count and default screen, and the
 * dock's dial shortcut. It also covers the update dialog opened by the start-up version check and
 * the launch counts logged under the tracker's tag on pause. Those last two come from other
 * threads or from the pause, so their tests join the "CheckUpdate" threads or call pause before
 * asserting.
 */
package mobi.rennovik.launcher2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Launcher's start: workspace and dock, the version check, analytics; the paged-layout test screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class})
public class LauncherTest extends LauncherTestBase {

    @Test
    public void startShowsTheStoredScreensOnTheHomeScreenAndTheDockWithDial() throws Exception {
        // commit() writes synchronously, so start() reads five screens with screen 1 as the
        // default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("screen_count", 5).putInt("default_screen", 1).commit();
        start();
        Workspace workspace = launcher.getWorkspace();
        assertEquals(5, workspace.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(workspace.getChildAt(i) instanceof CellLayout);
        }
        assertEquals(1, workspace.getCurrentScreen());
        // Showing screen 1 means the workspace is scrolled by one screen width: 1 × width.
        assertEquals(workspace.getWidth(), workspace.getScrollX());

        assertTrue(launcher.findViewById(R.id.all_apps_button).isShown());
        TextView dial = launcher.findViewById(R.id.hotseat_left);
        assertTrue(dial.isShown());
        assertEquals("dial", dial.getText().toString());
        assertTrue(dial.getTag() instanceof QuickBarShortcutInfo);
        // Index 1 of the compound drawables is the top one, where the icon is placed.
        Bitmap icon = ((FastBitmapDrawable) dial.getCompoundDrawables()[1]).getBitmap();
        // Both references go through the same createIconBitmap, so the check is that the dial
        // shows the phone icon and not the trash icon.
        assertTrue(icon.sameAs(Utilities.createIconBitmap(launcher.getResources().getDrawable(R.drawable.hotseat_phone), launcher)));
        assertFalse(icon.sameAs(Utilities.createIconBitmap(launcher.getResources().getDrawable(R.drawable.trash), launcher)));

        dial.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aNewerVersionOpensTheUpdateDialogAtStartOncePerWeek() throws Exception {
        // The server offers version 2, so the start-up check finds an update for the launcher's
        // own package.
        versions.put(app.getPackageName(), 2);
        start();
        joinUpdateChecks();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetUpdateDialog.class.getName(), update.getComponent().getClassName());
        assertEquals(app.getPackageName(), update.getStringExtra(WidgetUpdateDialog.DATA_PACKAGE_NAME));

        restart();
        joinUpdateChecks();
        // After a restart within the week no second dialog starts, so the check is limited to once
        // per week.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchesAreCountedAndSentToTheTrackerOnPause() throws Exception {
        start();
        launcher.findViewById(R.id.hotseat_left).performClick();
        openDrawer();
        tapApp("Mail");
        tapApp("Mail");
        // Taps alone log nothing; events are only written when the activity pauses.
        assertEquals(new ArrayList<String>(), trackerEvents());

        controller.pause();
        List<String> events = trackerEvents();
        assertEquals(2, events.size());
        // Mail was tapped twice from the drawer and dial once from the dock. Each event carries
        // the source, the package or intent action, a label and the count. events.toString() is
        // the failure message.
        assertTrue(events.toString(), events.contains("event UA-00000000-1: App Drawer, com.example.mail, All Apps, 2"));
        assertTrue(events.toString(), events.contains("event UA-00000000-1: Dock, " + Intent.ACTION_DIAL + ", , 1"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
        // The last tracker line is a dispatch, so the events were sent after they were logged.
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("dispatch"));
    }

    private static List<String> trackerEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            // Only "event" lines are collected; dispatch and other lines under the tag are
            // skipped.
            if (item.msg.startsWith("event")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void testPagedLayoutActivityShowsItsLayout() {
        // Built directly, since this screen needs neither the update server nor the Launcher's
        // start.
        TestPagedLayoutActivity activity = Robolectric.buildActivity(TestPagedLayoutActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.textView1);
        assertTrue(text.isShown());
        assertEquals("Paged layout test", text.getText().toString());
    }
}
