/*
 * Drives the drawer's long-press drag under Robolectric on a 360 by 640 dp screen, using the base
 * class helpers to start the launcher, open the drawer, find grid cells by their tag and drop on
 * views. Each test runs two rounds on the same started launcher, first an app and then a folder,
 * so whatever the first round leaves behind shapes what the second finds. Every result is checked
 * three ways: in the views, in the model objects and in database rows counted by rows with a
 * selection and its arguments.
 */
package mobi.rennovik.launcher2;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a long press in the drawer drags a copy to the move zone (desktop) or the uninstall zone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class DrawerDragTest extends LauncherTestBase {

    // The app round must close the drawer and put the Notes copy at desktop child 0, so the folder
    // round, after reopening the drawer, expects its shortcut at child index 1.
    @Test
    public void appAndFolderDroppedOnMoveZoneGoToTheDesktopAndTheDatabase() {
        start();
        openDrawer();
        longPress(cell(appsPage(), titled("Notes")));
        // Checked right after the press, before any drop, so the long press alone must show the
        // move zone.
        assertTrue(drawer().mMoveZone.isShown());
        dropThroughMoveZone();

        assertFalse(drawer().isVisible());
        assertEquals(View.GONE, drawer().mMoveZone.getVisibility());
        ShortcutInfo notes = (ShortcutInfo) screen().getChildAt(0).getTag();
        assertEquals("com.example.notes", notes.intent.getComponent().getPackageName());
        assertEquals(-100, notes.container);
        // The selection ties the row to this exact shortcut through its intent URI and its id, so
        // another row for the same package would not be counted.
        assertEquals(1, rows("container = -100 AND itemType = 0 AND intent = ? AND _id = ?",
                notes.intent.toUri(0), notes.id));
        // The drawer keeps its own app: the desktop has a copy.
        assertEquals(1, drawer().getApps().stream().filter(titled("Notes")).count());

        openDrawer();
        // The folder object is kept so the cell is matched by identity, not by its title.
        UserFolderInfo games = addFolder("Games");
        longPress(cell(foldersPage(), o -> o == games));
        dropThroughMoveZone();

        FolderShortcutInfo shortcut = (FolderShortcutInfo) screen().getChildAt(1).getTag();
        // assertSame needs the shortcut to wrap the model's own folder object, not an equal copy.
        assertSame(games, shortcut.getFolderInfo());
        assertEquals(1, rows("container = -100 AND itemType = 5 AND intent = ?", games.id));
    }

    // The app half expects an ACTION_DELETE activity for the package URI. The folder half expects
    // the folder to leave the page, the model and the database with no activity started.
    @Test
    public void uninstallZoneAsksToUninstallAnAppAndDeletesAFolder() {
        start();
        openDrawer();
        longPress(cell(appsPage(), titled("Chess")));
        dropOn(drawer().mUninstallZone);

        // getNextStartedActivity takes the queued intent off the queue, so the assertNull at the
        // end proves the folder drop started nothing new.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.chess", uninstall.getDataString());
        // The drawer stays open; nothing went to the desktop.
        assertTrue(drawer().isVisible());
        assertEquals(0, screen().getChildCount());

        UserFolderInfo tools = addFolder("Tools");
        longPress(cell(foldersPage(), o -> o == tools));
        dropOn(drawer().mUninstallZone);

        // Only the page's add cell is left, the one the folder-creation test in FolderTest clicks
        // when the page is empty.
        assertEquals(1, foldersPage().getCount());
        assertTrue(launcher.getModel().getFolders().isEmpty());
        assertEquals(0, rows("itemType = 2"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
