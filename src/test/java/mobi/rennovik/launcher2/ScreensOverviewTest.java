/*
 * Drives the Launcher's screens overview with the inputs a user gives: the home menu entry, clicks
 * on thumbnails and on their home and delete buttons, the BACK key, the HOME intent, and
 * long-press drags built from touch events. It then checks the workspace's screens, the overview's
 * thumbnails, the item rows in the database, and any dialog or toast. Each test begins with the
 * Launcher created in setUp, which shows three empty screens with screen 0 as home. Helpers find
 * views by their position in the overview. Every step idles the main looper so posted work has run
 * before an assertion, and restart() checks what was persisted.
 */
package mobi.rennovik.launcher2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens overview, reached as a user does: the home menu's "Screens" entry, taps on
 * its thumbnails and buttons, long presses and drags (touch events dispatched to the Launcher).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class ScreensOverviewTest extends LauncherTestBase {
    // The colour colour() reads from the home button of the screen that is currently home; every
    // other home button reads a different colour.
    private static final int HOME_MARK = 0xFFFFC107;

    // Set by start(), so it always refers to the workspace of the Launcher started most recently.
    private Workspace workspace;

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void screensEntryShowsEachScreenAndBackClosesIt() {
        // Mail on screen 1 gives that thumbnail something drawn, while screen 0 stays empty for
        // the blank check below.
        putApp("Mail", 1);
        openOverview();

        // Three screens plus a trailing add tile; the tile reports position -1 and hides its home
        // button.
        assertEquals(4, overview().getChildCount());
        assertFalse(isBlank(thumbnail(1)));
        assertTrue(isBlank(thumbnail(0)));
        assertEquals(HOME_MARK, colour(homeButton(0)));
        assertEquals(-1, thumbnail(3).getPosition());
        assertEquals(View.INVISIBLE, homeButton(3).getVisibility());
        // While the overview shows, the workspace is hidden (GONE), not merely covered.
        assertEquals(View.GONE, workspace.getVisibility());

        // Both halves of the key press are sent, as a device sends them.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Closing is polled with waitUntil instead of being assumed to finish within one fixed
        // idle.
        waitUntil(() -> overview().getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, workspace.getVisibility());
    }

    @Test
    public void tappingAThumbnailClosesTheOverviewOnThatScreen() {
        openOverview();
        // Tapping thumbnail 2 must close the overview and leave the workspace on screen 2.
        thumbnail(2).performClick();
        idle();
        assertEquals(View.GONE, overview().getVisibility());
        assertEquals(2, workspace.getCurrentScreen());
    }

    @Test
    public void theAddTileAddsEmptyScreensUpToNineAndTheCountSurvivesARestart() {
        openOverview();
        for (int i = 0; i < 6; i++) {
            // The add tile is always the last child, and each tap adds one empty screen, so six
            // taps take 3 screens to 9.
            thumbnail(overview().getChildCount() - 1).performClick();
            idle();
        }
        assertEquals(9, workspace.getChildCount());
        // At nine screens the overview holds nine thumbnails and no add tile: the last child is a
        // real screen with position 8, blank because new screens are empty.
        assertEquals(9, overview().getChildCount());
        assertEquals(8, thumbnail(8).getPosition());
        assertTrue(isBlank(thumbnail(8)));

        // The screen count is persisted, so a freshly started Launcher rebuilds all nine.
        restart();
        assertEquals(9, workspace.getChildCount());
    }

    @Test
    public void deletingAScreenWithItemsAsksFirstAndLaterItemsMoveDown() {
        // Notes sits on the screen that will be deleted, and Mail on the screen after it.
        ItemInfo notes = putApp("Notes", 1);
        ItemInfo mail = putApp("Mail", 2);
        openOverview();

        // Screen 1 holds an item, so deleting it asks through a dialog; until that is confirmed,
        // the workspace keeps all three screens.
        deleteButton(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_msg_delete_non_empty_screen),
                shadowOf(dialog).getMessage().toString());
        assertEquals(3, workspace.getChildCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After confirming there are two screens, and the overview shows two thumbnails plus the
        // add tile.
        assertEquals(2, workspace.getChildCount());
        assertEquals(2, overview().getChildCount() - 1);
        // Notes' row goes with its screen. Mail's screen index drops from 2 to 1 in its database
        // row and in the same in-memory ItemInfo, whose view now sits in workspace child 1.
        assertEquals(0, rows("_id = ?", notes.id));
        assertEquals(1, rows("_id = ? AND screen = 1", mail.id));
        assertEquals(1, mail.screen);
        assertSame(mail, ((ViewGroup) workspace.getChildAt(1)).getChildAt(0).getTag());
        assertEquals(app.getString(R.string.screen_delete_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastScreenIsNotDeleted() {
        openOverview();
        // Screens 0 and 1 are empty, so each delete goes through without a dialog and three
        // screens become one.
        deleteButton(0).performClick();
        idle();
        deleteButton(0).performClick();
        idle();
        assertEquals(1, workspace.getChildCount());

        // Deleting the only screen is refused with a toast, and the count of one is also what gets
        // persisted.
        deleteButton(0).performClick();
        idle();
        assertEquals(1, workspace.getChildCount());
        assertEquals(app.getString(R.string.screen_low_limit_warning), ShadowToast.getTextOfLatestToast());
        restart();
        assertEquals(1, workspace.getChildCount());
    }

    @Test
    public void theHomeButtonMakesThatScreenHome() {
        openOverview();
        // Making screen 2 home moves the mark from button 0 to button 2, but the visible screen
        // does not change.
        homeButton(2).performClick();
        idle();
        assertEquals(HOME_MARK, colour(homeButton(2)));
        assertFalse(HOME_MARK == colour(homeButton(0)));
        assertEquals(0, workspace.getCurrentScreen());

        // A HOME intent sent to the running Launcher closes the overview and jumps to the home
        // screen, 2; that choice survives a restart.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle();
        assertEquals(View.GONE, overview().getVisibility());
        assertEquals(2, workspace.getCurrentScreen());
        restart();
        assertEquals(2, workspace.getCurrentScreen());
    }

    @Test
    public void deletingAScreenBeforeHomeKeepsHomeOnItsScreen() {
        // The view of screen 1 is kept so the final check compares identity rather than index.
        View second = workspace.getChildAt(1);
        openOverview();
        homeButton(1).performClick();
        // With home on screen 1, deleting the empty screen 0 shifts home to index 0. The mark
        // therefore moves to button 0, and the HOME intent still shows the same screen view.
        deleteButton(0).performClick();
        idle();

        assertEquals(HOME_MARK, colour(homeButton(0)));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle();
        assertSame(second, workspace.getChildAt(workspace.getCurrentScreen()));
    }

    @Test
    public void draggingAThumbnailReordersTheScreensAndTheirItems() {
        // Items on screens 0 and 2 show both the dragged screen being renumbered and a screen
        // between it and the target being renumbered.
        ItemInfo notes = putApp("Notes", 0);
        ItemInfo mail = putApp("Mail", 2);
        View first = workspace.getChildAt(0);
        openOverview();

        // Dropping thumbnail 0 on thumbnail 2 moves screen 0's view to index 2 and shifts the
        // others down by one. Notes goes from 0 to 2 and Mail from 2 to 1, both in memory and in
        // the database.
        drag(thumbnail(0), thumbnail(2));

        assertSame(first, workspace.getChildAt(2));
        assertEquals(2, notes.screen);
        assertEquals(1, mail.screen);
        assertEquals(1, rows("_id = ? AND screen = 2", notes.id));
        assertEquals(1, rows("_id = ? AND screen = 1", mail.id));
    }

    @Test
    public void aThumbnailDroppedWhereItWasAfterAReorderMovesNothing() {
        ItemInfo notes = putApp("Notes", 0);
        openOverview();
        // The first drag moves screen 0 to index 1, which puts Notes on screen 1.
        drag(thumbnail(0), thumbnail(1));
        assertEquals(1, notes.screen);

        // Dropping a thumbnail on itself must change no screen index, even after the earlier
        // reorder changed them.
        drag(thumbnail(2), thumbnail(2));
        assertEquals(1, notes.screen);
        assertEquals(1, rows("_id = ? AND screen = 1", notes.id));
    }

    @Test
    public void anAppDraggedOverTheMoveZoneIsDroppedOnAThumbnailsScreen() {
        // Notes takes screen 1's first free cell, so Mail dropped there gets the next one, cellX 1
        // on row 0.
        putApp("Notes", 1);
        dragFromDrawerOverMoveZone("Mail");
        // While an app is being dragged, the overview lists only the three screens, with no add
        // tile.
        assertEquals(View.VISIBLE, overview().getVisibility());
        assertEquals(3, overview().getChildCount());

        touch(MotionEvent.ACTION_MOVE, thumbnail(1));
        idle();
        // Lifting the finger over thumbnail 1 drops the app on that screen and closes the overview
        // onto it.
        touch(MotionEvent.ACTION_UP, thumbnail(1));
        idle();

        assertEquals(View.GONE, overview().getVisibility());
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(1, rows("title = 'Mail' AND container = -100 AND screen = 1 AND cellX = 1 AND cellY = 0"));
    }

    @Test
    public void anAppHeldOverAThumbnailGoesToThatScreenAndEndsOnTheDesktop() {
        dragFromDrawerOverMoveZone("Mail");
        // Hovering over a thumbnail switches to its screen after a delay that falls between 600
        // and 1200 ms of looper time; the drag itself continues.
        touch(MotionEvent.ACTION_MOVE, thumbnail(2));
        idleFor(600);
        assertEquals(View.VISIBLE, overview().getVisibility());
        idleFor(600);

        assertEquals(View.GONE, overview().getVisibility());
        assertEquals(2, workspace.getCurrentScreen());
        // The visible delete zone shows the drag is still live on the desktop; dropping on the
        // workspace ends it, hides the zone and stores Mail on screen 2.
        assertEquals(View.VISIBLE, launcher.getDeleteZone().getVisibility());
        touch(MotionEvent.ACTION_MOVE, workspace);
        touch(MotionEvent.ACTION_UP, workspace);
        idle();
        assertEquals(View.GONE, launcher.getDeleteZone().getVisibility());
        assertEquals(1, rows("title = 'Mail' AND container = -100 AND screen = 2"));
    }

    // ---- the user's steps ----

    @Override
    ActivityController<Launcher> start() {
        // super.start() creates the Launcher. The workspace is then fetched from it, and the
        // looper is idled so startup work has run before any test step.
        super.start();
        workspace = launcher.getWorkspace();
        idle();
        return controller;
    }

    private ScreensBirdView overview() {
        return (ScreensBirdView) launcher.findViewById(R.id.all_screens_view);
    }

    /** The home menu's first entry, "Screens". */
    private void openOverview() {
        // Confirms the menu's first entry really is "Screens", so that menu(0) opens the overview
        // and not some other item.
        assertEquals("Screens", app.getResources().getStringArray(R.array.launcher_menu_items)[0]);
        menu(0);
        idle();
        assertEquals(View.VISIBLE, overview().getVisibility());
    }

    /** A drawer app on the desktop screen's first free cell, as the drawer's move zone puts it. */
    private ItemInfo putApp(String title, int screen) {
        // Matches the title among the drawer's apps; if no app matches, the method ends in an
        // AssertionError.
        for (IconItemInfo info : drawer().getApps()) {
            if (title.equals(String.valueOf(info.mTitle))) {
                // A false result means nothing was placed, for example on a full screen, and the
                // test fails here.
                assertTrue(workspace.addItemInFirstVacantCell(info, screen));
                idle();
                ViewGroup layout = (ViewGroup) workspace.getChildAt(screen);
                // The new item's view is appended last to the screen's layout, so its tag is the
                // ItemInfo just added.
                return (ItemInfo) layout.getChildAt(layout.getChildCount() - 1).getTag();
            }
        }
        throw new AssertionError("no app " + title);
    }

    /** Opens the drawer, long-presses the app and drags it over the move zone. */
    private void dragFromDrawerOverMoveZone(String title) {
        launcher.findViewById(R.id.all_apps_button).performClick();
        // Gives the drawer's opening 500 ms of looper time.
        idleFor(500);
        View cell = null;
        ViewGroup pager = drawer().mAllAppsViewPager;
        for (int i = 0; i < pager.getChildCount() && cell == null; i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            for (int j = 0; j < grid.getChildCount(); j++) {
                // A grid's child j shows the adapter entry at the first visible position plus j,
                // which pairs the item with its view. Only cells currently shown count, so the
                // press lands on the page in view.
                Object item = grid.getItemAtPosition(grid.getFirstVisiblePosition() + j);
                if (grid.getChildAt(j).isShown() && item instanceof IconItemInfo
                        && title.equals(String.valueOf(((IconItemInfo) item).mTitle))) {
                    cell = grid.getChildAt(j);
                }
            }
        }
        assertNotNull("no shown cell " + title, cell);
        touch(MotionEvent.ACTION_DOWN, cell);
        // Holding for 1000 ms of looper time makes this a long press, which must have started a
        // drag.
        idleFor(1000);
        assertTrue(launcher.getDragController().isDragging());
        // Moving onto the move zone opens the overview for this drag, as the callers check.
        touch(MotionEvent.ACTION_MOVE, launcher.findViewById(R.id.move_zone));
        idle();
    }

    /** A long press on the view, then the finger moves to the target and lifts there. */
    private void drag(View view, View target) {
        touch(MotionEvent.ACTION_DOWN, view);
        idleFor(1000);
        // Checked so that a press that started no drag cannot pass as a drop that changed nothing.
        assertTrue(launcher.getDragController().isDragging());
        touch(MotionEvent.ACTION_MOVE, target);
        idle();
        touch(MotionEvent.ACTION_UP, target);
        idle();
    }

    private DragbleLinearLayout thumbnail(int position) {
        // The index in the overview equals the screen index; when the add tile is shown, it comes
        // after the last screen.
        return (DragbleLinearLayout) overview().getChildAt(position);
    }

    private ImageButton homeButton(int position) {
        return (ImageButton) thumbnail(position).findViewById(R.id.imageButtonHome);
    }

    private ImageButton deleteButton(int position) {
        return (ImageButton) thumbnail(position).findViewById(R.id.imageButtonDelete);
    }

    private static int colour(ImageView button) {
        // Reads the pixel at x = 1, halfway down the button's bitmap; the button's drawable must
        // be a BitmapDrawable.
        Bitmap picture = ((BitmapDrawable) button.getDrawable()).getBitmap();
        return picture.getPixel(1, picture.getHeight() / 2);
    }

    /** Whether the thumbnail's picture has nothing drawn on it. */
    private static boolean isBlank(DragbleLinearLayout thumbnail) {
        ImageView image = (ImageView) thumbnail.findViewById(R.id.imageViewScreen);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A pixel value of 0 is fully transparent, so blank means nothing was painted
                // anywhere in the picture.
                if (bitmap.getPixel(x, y) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static void idle() {
        // Advances the main looper by 50 ms, running whatever falls due in that time.
        idleFor(50);
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then; no real
        // time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
