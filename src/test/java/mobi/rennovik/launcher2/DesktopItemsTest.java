/*
 * Tests desktop items through LauncherTestBase. placeNotesAndAFolder drags a drawer app and a new
 * folder through the move zone so they become the first screen's two children. The tests then
 * check that both reload after a restart, that a tap launches or opens, and that a long press runs
 * the chosen action. actions and choose drive the long-press dialog through ShadowAlertDialog. The
 * widget-guide check installs a Recorder as the model's callbacks to see what the loader binds,
 * since the desktop shows no view for that item.
 */
package mobi.rennovik.launcher2;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: items on the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class DesktopItemsTest extends LauncherTestBase {

    @Test
    public void desktopItemsSurviveARestartAndATapLaunchesTheAppOrOpensTheFolder() {
        start();
        placeNotesAndAFolder();

        // restart rebuilds the launcher, so the views below are built from the database, not from
        // the drag.
        restart();
        View notes = screen().getChildAt(0);
        View games = screen().getChildAt(1);
        assertEquals("Notes", ((ShortcutInfo) notes.getTag()).mTitle);
        // The folder is the second child and sits in cell column 1.
        assertEquals(1, ((CellLayout.LayoutParams) games.getLayoutParams()).cellX);

        notes.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());
        // A tap both starts the main activity and raises the app's launch count in AppDB to 1.
        assertEquals(1, launcher.getAppDB().getLaunchCounter((ShortcutInfo) notes.getTag()));

        games.performClick();
        idle();
        // The opened folder is the model's only folder, the one just created.
        assertSame(launcher.getModel().getFolders().get(0), shown(Folder.class).getInfo());
        assertEquals("Games", String.valueOf(((FolderShortcutInfo) games.getTag()).getTitle(launcher.getIconCache())));
    }

    @Test
    public void longPressListsTheActionsAndRunsTheChosenOne() {
        start();
        placeNotesAndAFolder();
        View notes = screen().getChildAt(0);
        View games = screen().getChildAt(1);

        // An app item offers three actions, while the folder below offers only Delete.
        assertEquals(Arrays.asList("Delete", "App info", "Update"), actions(notes));
        // Index 1 is App info, which opens the system details screen for the package.
        choose(1);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());
        // actions is called again so that choose reads a freshly opened dialog.
        actions(notes);
        choose(2);
        // Update opens the market details page for the package.
        assertEquals(Uri.parse("market://details?id=com.example.notes"), shadowOf(app).getNextStartedActivity().getData());

        assertEquals(Arrays.asList("Delete"), actions(games));
        choose(0);
        // Deleting the folder removes its view and its row, as the two row counts check.
        assertEquals(1, screen().getChildCount());
        assertEquals(0, rows("itemType = 5"));
        assertEquals(1, rows("itemType = 2"));
        actions(notes);
        choose(0);
        assertEquals(0, screen().getChildCount());
        // Once Notes is deleted too, the query on container -100 finds no rows.
        assertEquals(0, rows("container = -100"));

        restart();
        assertEquals(0, screen().getChildCount());
        // After the restart nothing is placed and nothing starts on its own.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveFolderAndWidgetRowsLoadBackByType() {
        start();
        LiveFolderInfo live = new LiveFolderInfo();
        live.mTitle = "Contacts";
        live.uri = Uri.parse("content://contacts/live_folders/people");
        live.baseIntent = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.example.mail", "com.example.mail.Main"));
        live.displayMode = 2;
        // The numbers after the item are container, screen, cellX and cellY. The reload below
        // expects screen 1 at cell 2, 3.
        launcher.getModel().addItemToDatabase(launcher, live, -100, 1, 2, 3, false);
        AppWidgetGuideInfo widget = new AppWidgetGuideInfo(4, "weather_4x1",
                new ComponentName("com.example.weather", "com.example.weather.Widget"));
        widget.spanX = 4;
        launcher.getModel().addItemToDatabase(launcher, widget, -100, 2, 0, 1, false);

        restart();
        // Screen 1 is the workspace's second child.
        View view = ((CellLayout) launcher.getWorkspace().getChildAt(1)).getChildAt(0);
        LiveFolderInfo loaded = (LiveFolderInfo) view.getTag();
        assertEquals(live.id, loaded.id);
        assertEquals(3, loaded.itemType);
        // The row reloads with itemType 3 under the same id, and its package comes from the base
        // intent's component.
        assertEquals(Arrays.asList("Contacts", live.uri, "com.example.mail", 2, 2, 3),
                Arrays.asList(loaded.mTitle, loaded.uri, loaded.getPackageName(launcher), loaded.displayMode,
                        loaded.cellX, loaded.cellY));

        // The desktop shows no view for a widget guide; the model's load hands it to its callbacks.
        ArrayList<ItemInfo> bound = new ArrayList<ItemInfo>();
        // initialize hands the model the Recorder, and a new load collects the desktop items into
        // bound.
        launcher.getModel().initialize(new Recorder(bound));
        launcher.getModel().startLoader();
        // The loader binds on its own schedule, so the test polls until bound has items.
        waitUntil(() -> !bound.isEmpty());
        AppWidgetGuideInfo guide = (AppWidgetGuideInfo) bound.stream()
                .filter(i -> i instanceof AppWidgetGuideInfo).findFirst().get();
        assertEquals(Arrays.asList(widget.id, 4, "weather_4x1", widget.component, 2, 0, 1, 4),
                Arrays.asList(guide.id, guide.itemType, guide.srcResName, guide.component, guide.screen,
                        guide.cellX, guide.cellY, guide.spanX));
    }

    /** Notes and a new folder "Games" dragged from the drawer to the move zone. */
    private void placeNotesAndAFolder() {
        openDrawer();
        toDesktop(cell(appsPage(), titled("Notes")));
        openDrawer();
        UserFolderInfo games = addFolder("Games");
        // The folder cell is matched by identity with the new folder object, not by title.
        toDesktop(cell(foldersPage(), o -> o == games));
        assertEquals(2, screen().getChildCount());
    }

    private void toDesktop(View drawerCell) {
        longPress(drawerCell);
        dropThroughMoveZone();
    }

    /** The titles of the actions a long press on the desktop item lists. */
    private List<String> actions(View item) {
        // performLongClick opens the dialog, and idle lets it show before its items are read.
        item.performLongClick();
        idle();
        List<String> titles = new ArrayList<String>();
        for (CharSequence title : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            titles.add(title.toString());
        }
        return titles;
    }

    private void choose(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    /** Callbacks that keep what the model binds on the desktop. */
    private static class Recorder implements LauncherModel.Callbacks {
        /**
         * This list is shared with the test. Only bindDesktopItems fills it, and the other
         * callbacks ignore their data.
         */
        private final ArrayList<ItemInfo> mItems;

        Recorder(ArrayList<ItemInfo> items) {
            mItems = items;
        }

        public void bindDesktopItems(ArrayList<ItemInfo> items) {
            mItems.addAll(items);
        }

        public void bindApps(ArrayList<ShortcutInfo> apps) {
        }

        public void bindFolders(ArrayList<UserFolderInfo> folders) {
        }

        public void bindAppsAdded(ArrayList<ShortcutInfo> apps) {
        }

        public void bindAppsRemoved(ArrayList<ShortcutInfo> apps) {
        }

        public void bindAppsUpdated(ArrayList<ShortcutInfo> apps) {
        }
    }
}
