package mobi.rennovik.launcher2;

import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import mobi.rennovik.updateserver.UpdateServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device, points the version check at a loopback update server, starts the Launcher and
 * acts on it as a user: the all-apps button, the MENU key, taps, long presses and drags (touch
 * events dispatched to the activity at the views' window positions).
 */
abstract class DesktopTestBase {
    Application app;
    UpdateServer server;
    ActivityController<Launcher> controller;
    Launcher launcher;
    private long downTime;

    @Before
    public void playDevice() throws Exception {
        server = UpdateServer.start(0, Collections.<String, Integer>emptyMap());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        Device.play(app);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the Launcher and waits until the model has bound apps, folders and desktop items. */
    Launcher start() {
        // A finger is used, as on a phone.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(Launcher.class).setup().visible();
        launcher = controller.get();
        waitUntil(() -> drawer().getApps().size() + drawer().getHiddenApps().size() > 0);
        return launcher;
    }

    /** A new Launcher activity on the same application: the model reloads from the database. */
    Launcher restart() {
        controller.pause().stop().destroy();
        return start();
    }

    AllAppsPaged2D drawer() {
        return (AllAppsPaged2D) launcher.getAllAppsView();
    }

    void openDrawer() {
        launcher.findViewById(R.id.all_apps_button).performClick();
        waitUntil(() -> appsPage() != null && appsPage().getChildCount() > 0);
    }

    /** Chooses the MENU entry at that position. */
    void menu(int position) {
        launcher.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView items = (GridView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(1);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    /** The view of that class that the Launcher has put over the screen, or null. */
    <T extends View> T shown(Class<T> cls) {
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
        int add = folders.getCount() - 1;
        folders.performItemClick(folders.getChildAt(add), add, add);
        enterFolderName(name);
        for (UserFolderInfo folder : launcher.getModel().getFolders()) {
            if (name.equals(folder.mTitle)) {
                return folder;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** The drawer's first apps page, as shown. */
    GridView appsPage() {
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
            if (adapter.test(grid.getAdapter()) && grid.getLeft() == pager.getScrollX()) {
                return grid;
            }
        }
        return null;
    }

    /** The shown cell of the list or grid whose item passes the test. */
    static View cell(AdapterView<?> list, Predicate<Object> item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (item.test(list.getItemAtPosition(list.getFirstVisiblePosition() + i))) {
                return list.getChildAt(i);
            }
        }
        fail("no such cell");
        return null;
    }

    static Predicate<Object> titled(String title) {
        return o -> o instanceof IconItemInfo && title.equals(String.valueOf(((IconItemInfo) o).mTitle));
    }

    /** A long press: the finger goes down on the view and stays there. */
    void longPress(View v) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, v);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
    }

    /** Moves the held finger onto the view and lifts it there. */
    void dropOn(View target) {
        touch(MotionEvent.ACTION_MOVE, target);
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
        dropOn(((ViewGroup) launcher.findViewById(R.id.all_screens_view)).getChildAt(launcher.getWorkspace().getCurrentScreen()));
    }

    private void touch(int action, View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f, 0);
        launcher.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Rows of the items table that match the condition. */
    int rows(String where, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        Cursor c = launcher.getAppDB().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE " + where, strings);
        try {
            c.moveToFirst();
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }
}
