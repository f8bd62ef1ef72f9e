package mobi.rennovik.launcher2;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.rennovik.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The played device, the update server stand-in and the Launcher's start, shared by the Launcher tests. */
public abstract class LauncherTestBase {
    /** The versions the update server knows; a test fills it before start() or serve(). */
    final Map<String, Integer> versions = new HashMap<String, Integer>();
    Application app;
    Launcher launcher;
    private UpdateServer server;

    @Before
    public void playDevice() {
        app = RuntimeEnvironment.getApplication();
        Device.play(app);
        Launcher.LastRunningIntent = null;
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopServer() {
        ShadowView.setUseRealDrawTraversals(false);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /** (Re)starts the update server with the versions, as the proxy of the app's update requests. */
    void serve() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = UpdateServer.start(0, versions);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Starts the Launcher and waits until the model has bound the drawer's apps. */
    ActivityController<Launcher> start() throws Exception {
        if (server == null) {
            serve();
        }
        // setup(), with a hardware-accelerated window: Robolectric then draws the frames (native graphics,
        // real draw traversals), so view animations and scrolls run to their ends as on a device.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).create().start()
                .postCreate(null).resume();
        controller.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        launcher = controller.visible().get();
        waitFor(() -> drawer().getApps().size() > 0);
        return controller;
    }

    AllAppsPaged2D drawer() {
        return (AllAppsPaged2D) launcher.getAllAppsView();
    }

    void openDrawer() throws InterruptedException {
        launcher.findViewById(R.id.all_apps_button).performClick();
        waitFor(() -> launcher.getWorkspace().getVisibility() == View.GONE && drawer().mAllAppsViewPager.getWidth() > 0);
    }

    /** Lets time pass on the main looper (the screen draws its frames) until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Waits for the update checks running now (threads "CheckUpdate") and what they post. */
    static void joinUpdateChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("CheckUpdate".equals(t.getName())) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package with a launcher activity and announces it, as the system does. */
    void install(String pkg, String label) {
        Device.addApp(app, pkg, label, 1, false, false, false, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The drawer's app titles in order. */
    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (IconItemInfo info : drawer().getApps()) {
            titles.add(String.valueOf(info.mTitle));
        }
        return titles;
    }

    ShortcutInfo app(String title) {
        for (IconItemInfo info : drawer().getApps()) {
            if (title.equals(String.valueOf(info.mTitle))) {
                return (ShortcutInfo) info;
            }
        }
        throw new AssertionError("no app " + title + " in " + titles());
    }

    /** The app grids the drawer's pager holds, by page. */
    Map<Integer, GridView> appGrids() {
        Map<Integer, GridView> grids = new HashMap<Integer, GridView>();
        ViewGroup pager = drawer().mAllAppsViewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (grid.getAdapter() instanceof AllAppsPaged2D.AppsAdapter) {
                grids.put(((AllAppsPaged2D.AppsAdapter) grid.getAdapter()).getPage(), grid);
            }
        }
        return grids;
    }

    /** Taps the app with that title in the drawer's grid. */
    void tapApp(String title) throws InterruptedException {
        waitFor(() -> !drawer().mAllAppsViewPager.isLayoutRequested());
        for (GridView grid : appGrids().values()) {
            for (int p = 0; p < grid.getCount(); p++) {
                if (title.equals(String.valueOf(((IconItemInfo) grid.getItemAtPosition(p)).mTitle))) {
                    grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, grid.getItemIdAtPosition(p));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no app " + title + " in the drawer's grids");
    }
}
