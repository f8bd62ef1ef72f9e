/*
 * Shared harness for the Launcher tests. playDevice() sets up the simulated device before each
 * test. serve() runs a local UpdateServer that answers with the versions map and points the http
 * proxy properties at it. start() launches the Launcher and polls until the model has bound apps.
 * The helpers act as a user would, through clicks, the MENU key and touch events dispatched at the
 * views' window centres. touch() keeps the gesture's down time, so longPress() must come before
 * dropOn() or dropThroughMoveZone() for them to form one gesture. waitUntil() and
 * joinUpdateChecks() wait out the background loading and update threads while driving the paused
 * main looper, and stopServer() undoes the global settings after each test.
 */
package mobi.rennovik.launcher2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mobi.rennovik.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The played device, the update server stand-in on loopback and the Launcher's start, shared by the
 * Launcher tests, which act on it as a user: the all-apps button, the MENU key, taps, long presses and
 * drags (touch events dispatched to the activity at the views' window positions).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LauncherTestBase {
    /** The versions the update server knows; a test fills it before start() or serve(). */
    final Map<String, Integer> versions = new HashMap<String, Integer>();
    /**
     * Set by playDevice() before each test; controller and launcher are set by start() and
     * replaced by restart().
     */
    Application app;
    ActivityController<Launcher> controller;
    Launcher launcher;
    private UpdateServer server;
    /**
     * Down time of the gesture in progress. It is set on ACTION_DOWN and reused by later moves and
     * ups, so they belong to the same stroke.
     */
    private long downTime;

    @Before
    public void playDevice() {
        app = RuntimeEnvironment.getApplication();
        Device.play(app);
        // The static field outlives a test, so it is cleared here to keep one test's last intent
        // out of the next.
        Launcher.LastRunningIntent = null;
    }

    @After
    public void stopServer() {
        // Real draw traversals and the proxy properties are JVM-wide, so they are reset here or
        // they would carry over into the next test.
        ShadowView.setUseRealDrawTraversals(false);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /** (Re)starts the update server with the versions, as the proxy of the app's update requests. */
    void serve() {
        // Only one server runs at a time: the old one is stopped before a new one takes a port.
        if (server != null) {
            server.stop();
        }
        try {
            // Port 0 lets the system choose a free port, which getPort() then reports for the
            // proxy setting.
            server = UpdateServer.start(0, versions);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // These proxy properties send the app's HTTP requests to the local server whatever host
        // they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * Starts the Launcher, touched with a finger as on a phone, and waits until the model has bound
     * apps, folders and desktop items.
     */
    ActivityController<Launcher> start() {
        // The server starts only on the first start(), reading versions then. Changing versions
        // later needs an explicit serve().
        if (server == null) {
            serve();
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // A hardware-accelerated window with real draw traversals: Robolectric then draws the frames
        // (native graphics), so view animations and scrolls run to their ends as on a device.
        ShadowView.setUseRealDrawTraversals(true);
        // The lifecycle is driven step by step so that the hardware-acceleration flag is added
        // before visible() attaches the window.
        controller = Robolectric.buildActivity(Launcher.class).create().start().postCreate(null).resume();
        controller.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        launcher = controller.visible().get();
        // Apps shown plus hidden counts any loaded app, so the wait also ends when every app is
        // hidden.
        waitUntil(() -> drawer().getApps().size() + drawer().getHiddenApps().size() > 0);
        return controller;
    }

    /** A new Launcher activity on the same application: the model reloads from the database. */
    ActivityController<Launcher> restart() {
        // The old activity is torn down fully. start() builds a new one and keeps the running
        // server, because server is not null.
        controller.pause().stop().destroy();
        return start();
    }

    AllAppsPaged2D drawer() {
        return (AllAppsPaged2D) launcher.getAllAppsView();
    }

    void openDrawer() {
        launcher.findViewById(R.id.all_apps_button).performClick();
        // The drawer counts as open once the workspace is gone and the first apps page has laid
        // out its cells.
        waitUntil(() -> launcher.getWorkspace().getVisibility() == View.GONE && appsPage() != null
                && appsPage().getChildCount() > 0);
    }

    /** The MENU key: the popup menu it opens. */
    PopupWindow pressMenu() {
        // The key goes straight to onKeyDown; idling afterwards lets the popup show before it is
        // looked up.
        launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Chooses the MENU entry at that position. */
    void menu(int position) {
        PopupWindow popup = pressMenu();
        // The grid is the second child of the content view's first child, so this depends on the
        // menu's layout.
        GridView items = (GridView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(1);
        // getView with a null convertView builds a fresh cell for the position, so the entry need
        // not be laid out on screen.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    /** The view of that class that the Launcher has put over the screen, or null. */
    <T extends View> T shown(Class<T> cls) {
        // Searches only the drag layer's direct children and returns the first instance of the
        // class.
        for (int i = 0; i < launcher.mDragLayer.getChildCount(); i++) {
            if (cls.isInstance(launcher.mDragLayer.getChildAt(i))) {
                return cls.cast(launcher.mDragLayer.getChildAt(i));
            }
        }
        return null;
    }

    /** Types the name into the open folder title editor and presses OK. */
    void enterFolderName(String name) {
        FolderTitleEditor editor = shown(FolderTitleEditor.class);
        ((TextView) editor.findViewById(R.id.actv_folder_title)).setText(name);
        editor.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    /** Creates a drawer folder through the folders page's add tile. */
    UserFolderInfo addFolder(String name) {
        GridView folders = foldersPage();
        // The add tile is the folders grid's last item.
        int add = folders.getCount() - 1;
        folders.performItemClick(folders.getChildAt(add), add, add);
        enterFolderName(name);
        // The new folder is looked up in the model by title; the first match is returned.
        for (UserFolderInfo folder : launcher.getModel().getFolders()) {
            if (name.equals(folder.mTitle)) {
                return folder;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** The drawer's first apps page, as shown. */
    GridView appsPage() {
        // Page 0 of the apps adapter, and only while that page is the one scrolled into view.
        return page(a -> a instanceof AllAppsPaged2D.AppsAdapter && ((AllAppsPaged2D.AppsAdapter) a).getPage() == 0);
    }

    /** The folders page, after a tap on the page indicator's first dot. */
    GridView foldersPage() {
        ((ViewGroup) launcher.findViewById(R.id.all_apps_page_indicator)).getChildAt(0).performClick();
        idle();
        return page(a -> a instanceof AllAppsPaged2D.FoldersAdapter);
    }

    private GridView page(Predicate<Object> adapter) {
        ViewGroup pager = drawer().mAllAppsViewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // A page counts as shown when its left edge equals the pager's scroll. With 360 px
            // pages and scrollX 360, the grid whose left is 360 is returned.
            if (adapter.test(grid.getAdapter()) && grid.getLeft() == pager.getScrollX()) {
                return grid;
            }
        }
        return null;
    }

    /** The shown cell of the list or grid whose item passes the test. */
    static View cell(AdapterView<?> list, Predicate<Object> item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position getFirstVisiblePosition() + i, so only cells on
            // screen can match.
            if (item.test(list.getItemAtPosition(list.getFirstVisiblePosition() + i))) {
                return list.getChildAt(i);
            }
        }
        fail("no such cell");
        // Unreachable after fail(); it only satisfies the compiler.
        return null;
    }

    static Predicate<Object> titled(String title) {
        // Items that are not IconItemInfo never match; titles are compared as Strings.
        return o -> o instanceof IconItemInfo && title.equals(String.valueOf(((IconItemInfo) o).mTitle));
    }

    /** A long press: the finger goes down on the view and stays there. */
    void longPress(View v) {
        touch(MotionEvent.ACTION_DOWN, v);
        // The looper clock moves 200 ms past the long-press timeout so the long-press callback
        // runs. The finger stays down for a later drag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
    }

    /** Moves the held finger onto the view and lifts it there. */
    void dropOn(View target) {
        touch(MotionEvent.ACTION_MOVE, target);
        // Idling between the move and the lift lets the target react to the drag before the drop.
        idle();
        touch(MotionEvent.ACTION_UP, target);
        idle();
    }

    /**
     * Moves the held finger over the drawer's move zone, which opens the screens overview, and
     * drops on the current screen's thumbnail.
     */
    void dropThroughMoveZone() {
        touch(MotionEvent.ACTION_MOVE, drawer().mMoveZone);
        idle();
        // The drop lands on the thumbnail whose index is the current screen, in the overview that
        // the move zone opened.
        dropOn(((ViewGroup) launcher.findViewById(R.id.all_screens_view)).getChildAt(launcher.getWorkspace().getCurrentScreen()));
    }

    /** The finger at the view's centre (window coordinates), handed to the Launcher. */
    void touch(int action, View v) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Coordinates are the view's centre in window terms; downTime ties the event to the
        // gesture that the last ACTION_DOWN began.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f, 0);
        launcher.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Rows of the items table that match the condition. */
    int rows(String where, Object... args) {
        // The args become the string selection arguments of rawQuery, filling the placeholders in
        // where in order.
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        Cursor c = launcher.getAppDB().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE " + where, strings);
        try {
            c.moveToFirst();
            // COUNT(*) always yields exactly one row, so moveToFirst() succeeds.
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** The desktop views of the current screen. */
    ViewGroup screen() {
        Workspace workspace = launcher.getWorkspace();
        return (ViewGroup) workspace.getChildAt(workspace.getCurrentScreen());
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        // A real-time deadline of 20 s; the loop fails the test once it has passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Each round advances the main looper by 20 ms of simulated time and sleeps 10 ms of
            // real time, so background threads can make progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs what the final round posted before the test goes on.
        idle();
    }

    /** Waits for the update checks running now (threads "CheckUpdate") and what they post. */
    static void joinUpdateChecks() throws InterruptedException {
        // Joins every live thread named "CheckUpdate", for up to 10 s each. Threads started after
        // this snapshot are not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("CheckUpdate".equals(t.getName())) {
                t.join(10000);
            }
        }
        // Idling afterwards runs what the finished checks posted to the main thread, such as
        // toasts or activity starts.
        shadowOf(getMainLooper()).idle();
    }

    /** Installs a package with a launcher activity and announces it, as the system does. */
    void install(String pkg, String label) {
        // Adds the app with version 1 and false for each of the four flags; the broadcast then
        // tells the launcher.
        Device.addApp(app, pkg, label, 1, false, false, false, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** Uninstalls the package and announces it, as the system does. */
    void uninstall(String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The launcher resolve info, the activity and the package are removed before the
        // broadcast, so a reload no longer finds the app.
        pm.removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), pkg);
        pm.removeActivity(new ComponentName(pkg, pkg + ".Main"));
        pm.removePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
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
                // Apps matched by title are cast to ShortcutInfo; any other type fails the cast.
                return (ShortcutInfo) info;
            }
        }
        throw new AssertionError("no app " + title + " in " + titles());
    }

    /** The app grids the drawer's pager holds, by page. */
    Map<Integer, GridView> appGrids() {
        // Keyed by page number; only pages that the pager currently holds as children appear.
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
    void tapApp(String title) {
        // Waiting for the pager's layout keeps child indices in step with grid positions.
        waitUntil(() -> !drawer().mAllAppsViewPager.isLayoutRequested());
        for (GridView grid : appGrids().values()) {
            for (int p = 0; p < grid.getCount(); p++) {
                if (title.equals(String.valueOf(((IconItemInfo) grid.getItemAtPosition(p)).mTitle))) {
                    // The child index is the position minus the first visible position, and the id
                    // comes from the adapter, as a real tap supplies.
                    grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, grid.getItemIdAtPosition(p));
                    shadowOf(getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no app " + title + " in the drawer's grids");
    }
}
