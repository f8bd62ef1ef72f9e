/*
 * Covers folders on the drawer's first page: creating and renaming them through FolderTitleEditor,
 * filling them through FolderContentEditor, opening Folder, and dragging apps between folders or
 * out to the delete zone. The private helpers chain together. openFolder clicks a folder's cell
 * and returns its content grid. editContents clicks that grid's last cell, the add cell, then
 * filterAndToggle sets the filter and flips rows by title, and finally saves. idle() after each
 * click lets posted work run before shown looks for the dialog. Checks compare each
 * UserFolderInfo's contents with the rows whose container is that folder's id.
 */
package mobi.rennovik.launcher2;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: folders on the drawer's first page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class FolderTest extends LauncherTestBase {

    @Test
    public void titleEditorCreatesAFolderAndRefusesAnEmptyOrUsedName() {
        start();
        openDrawer();
        GridView folders = foldersPage();
        // With no folders the page holds only the add cell, at child 0, and clicking it opens the
        // title editor.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        assertEquals(8, suggestions());

        // A name of only spaces must count as empty and leave the editor open.
        enterFolderName("  ");
        assertEquals("*Folder name can not be empty.", error());
        enterFolderName("Games");
        assertNull(shown(FolderTitleEditor.class));
        // Two cells now: Games and the add cell.
        assertEquals(2, foldersPage().getCount());
        assertEquals(1, rows("itemType = 2 AND container = -200 AND title = 'Games'"));

        // menu(0) has to bring the title editor back, since the next line reads its suggestions.
        // Once Games is taken, the suggestion list shrinks by one, from 8 to 7.
        menu(0);
        assertEquals(7, suggestions());
        // "games" clashes with "Games", so names are compared regardless of case.
        enterFolderName("games");
        assertEquals("*Folder name already in use.", error());
        shown(FolderTitleEditor.class).findViewById(R.id.btn_cancel).performClick();
        assertNull(shown(FolderTitleEditor.class));
        // Cancel closes the editor without adding a second folder row.
        assertEquals(1, rows("itemType = 2"));
    }

    @Test
    public void folderShowsItsAppsLaunchesThemAndItsEditorReplacesTheContents() {
        start();
        openDrawer();
        UserFolderInfo tools = addFolder("Tools");
        GridView content = openFolder(tools);
        // An empty folder's grid has one cell, the add cell.
        assertEquals(1, content.getCount());

        editContents(content, "ches", "Chess");
        // The editor's filter leaves the drawer's apps alone.
        assertEquals(9, drawer().getApps().size());
        // Chess plus the add cell, which stays last; the app at child 0 launches its package.
        assertEquals(2, content.getCount());
        content.performItemClick(content.getChildAt(0), 0, 0);
        assertEquals("com.example.chess", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, rows("container = ? AND intent LIKE '%com.example.chess/%'", tools.id));

        // Chess comes checked (though launched from the folder); unchecking it and checking Notes
        // replaces the contents.
        editContents(content, "", "Chess", "Notes");
        // Toggling Chess off and Notes on must leave one content item and one row, so the database
        // is rewritten rather than appended to.
        assertEquals(1, tools.contents.size());
        assertEquals("Notes", tools.contents.get(0).mTitle);
        assertEquals(1, rows("container = ?", tools.id));
        assertEquals(1, rows("container = ? AND intent LIKE '%com.example.notes/%'", tools.id));

        // After the restart the folder and its contents come from the database; Tools is the only
        // folder, at index 0.
        restart();
        openDrawer();
        UserFolderInfo reloaded = launcher.getModel().getFolders().get(0);
        assertEquals("Tools", reloaded.mTitle);
        assertEquals("Notes", cellTitle(openFolder(reloaded), 0));
    }

    @Test
    public void theEditorsChecksStayWithTheirAppsWhenTheFilterChanges() {
        start();
        openDrawer();
        UserFolderInfo tools = addFolder("Tools");
        GridView content = openFolder(tools);
        // The empty folder's only cell is the add cell, at index 0.
        content.performItemClick(content.getChildAt(0), 0, 0); // the add cell
        idle();
        filterAndToggle("", "Mail");
        filterAndToggle("Note", "Notes"); // Mail's row is hidden, Notes takes the first row
        shown(FolderContentEditor.class).findViewWithTag("save_edit_folder").performClick();
        idle();

        // Mail stays checked though the "Note" filter hid its row, so checks belong to apps, not
        // to row positions.
        assertEquals(2, tools.contents.size());
        assertEquals("Mail", tools.contents.get(0).mTitle);
        assertEquals("Notes", tools.contents.get(1).mTitle);
        assertEquals(2, rows("container = ?", tools.id));
    }

    @Test
    public void folderIsRenamedFromItsTitleAreaAndByALongPressOnClose() {
        start();
        openDrawer();
        // Tools exists only so that renaming Games to "tools" collides with it.
        addFolder("Tools");
        UserFolderInfo games = addFolder("Games");
        openFolder(games);
        Folder folder = shown(Folder.class);

        // Clicking the title area opens the title editor, filled with the current name.
        folder.findViewById(R.id.linearLayout_edit_part).performClick();
        assertEquals("Games", text(R.id.actv_folder_title));
        enterFolderName("tools");
        assertEquals("*Folder name already in use.", error());
        enterFolderName("Arcade");
        assertEquals("Arcade", games.mTitle);
        assertEquals("Arcade", ((TextView) folder.findViewById(R.id.folder_title)).getText().toString());
        // The rename reaches the model, the folder's title view and the folder's database row.
        assertEquals(1, rows("_id = ? AND title = 'Arcade'", games.id));

        // A long press on close both closes the folder and opens the title editor with the new
        // name.
        folder.findViewById(R.id.folder_close).performLongClick();
        idle();
        assertNull(shown(Folder.class));
        assertEquals("Arcade", text(R.id.actv_folder_title));
        // The same name in other letters is no change.
        enterFolderName("ARCADE");
        // The editor closes and the stored title keeps its old letters, "Arcade".
        assertNull(shown(FolderTitleEditor.class));
        assertEquals("Arcade", games.mTitle);
    }

    @Test
    public void appDraggedOutOfAFolderJoinsAnotherOrLeavesThroughTheTrash() {
        start();
        openDrawer();
        UserFolderInfo tools = addFolder("Tools");
        UserFolderInfo games = addFolder("Games");
        UserFolderInfo zoo = addFolder("Zoo");
        // Zoo is deleted first, so its place on the page becomes the add tile that the cell lookup
        // with o == null finds.
        longPress(cell(foldersPage(), o -> o == zoo));
        dropOn(drawer().mUninstallZone);
        editContents(openFolder(games), "", "Notes");

        // A long press inside a folder closes the folder and shows the delete zone.
        longPress(cell(shown(Folder.class).findViewById(R.id.folder_content), titled("Notes")));
        assertNull(shown(Folder.class));
        assertTrue(launcher.getDeleteZone().isShown());
        // The add tile, where the deleted folder was, is no folder.
        dropOn(cell(foldersPage(), o -> o == null));
        // The drop on the add tile must put Notes nowhere: not in the deleted Zoo object, not in
        // Tools, and not in any Zoo row. Games still holds it for the next step.
        assertEquals(0, zoo.contents.size() + tools.contents.size() + rows("container = ?", zoo.id));

        longPress(cell(openFolder(games), titled("Notes")));
        dropOn(cell(foldersPage(), o -> o == tools));
        // Dropping on Tools copies the app there, and the checks after the next drop show Games
        // keeps its own.
        assertEquals("Notes", tools.contents.get(0).mTitle);
        assertEquals(1, rows("container = ? AND intent LIKE '%com.example.notes/%'", tools.id));
        // A folder takes an app once.
        longPress(cell(openFolder(games), titled("Notes")));
        dropOn(cell(foldersPage(), o -> o == tools));
        // A second drop of the same app leaves Tools at one item and Games unchanged.
        assertEquals(1, tools.contents.size());
        assertEquals(1, games.contents.size());

        longPress(cell(openFolder(games), titled("Notes")));
        dropOn(launcher.getDeleteZone());
        // The delete zone hides after the drop and removes Notes from Games only; the Tools row
        // stays.
        assertFalse(launcher.getDeleteZone().isShown());
        assertTrue(games.contents.isEmpty());
        assertEquals(0, rows("container = ?", games.id));
        assertEquals(1, rows("container = ?", tools.id));
    }

    /** Opens the folder from the folders page; its content grid. */
    private GridView openFolder(UserFolderInfo info) {
        GridView folders = foldersPage();
        View icon = cell(folders, o -> o == info);
        // The child's index is passed as the click position, so the folders page must have this
        // cell laid out.
        folders.performItemClick(icon, folders.indexOfChild(icon), 0);
        idle();
        return (GridView) shown(Folder.class).findViewById(R.id.folder_content);
    }

    /** The folder's add cell opens the content editor: filter, toggle the apps with those titles, save. */
    private void editContents(GridView content, String filter, String... toggle) {
        // The add cell is always the last item: a folder holding one app has a count of 2, with
        // the add cell at position 1.
        int add = content.getCount() - 1;
        content.performItemClick(content.getChildAt(add), add, add);
        idle();
        filterAndToggle(filter, toggle);
        shown(FolderContentEditor.class).findViewWithTag("save_edit_folder").performClick();
        idle();
        // Saving must close the editor; a second open editor would fail here.
        assertNull(shown(FolderContentEditor.class));
    }

    /** In the open content editor: the filter, then the apps with those titles toggled. */
    private void filterAndToggle(String filter, String... toggle) {
        FolderContentEditor editor = shown(FolderContentEditor.class);
        ListView list = (ListView) editor.findViewWithTag("app_list_selector");
        // With an empty filter nothing is typed and nothing is awaited, so the list keeps all
        // apps. Otherwise the wait needs the filter to leave exactly the rows to toggle; "ches",
        // for example, leaves only Chess.
        if (!filter.isEmpty()) {
            ((TextView) editor.findViewWithTag("app_name_filter")).setText(filter);
            waitUntil(() -> list.getCount() == toggle.length);
        }
        for (String title : toggle) {
            View row = cell(list, titled(title));
            // The position comes from the row's view, since filtering moves rows to new positions.
            int position = list.getPositionForView(row);
            boolean checked = list.isItemChecked(position);
            list.performItemClick(row, position, position);
            // Each click must flip that row's check; a click on a row already checked unchecks it.
            assertEquals(!checked, list.isItemChecked(position));
        }
    }

    private static String cellTitle(GridView grid, int position) {
        // Reads the adapter's item rather than a child view, so the title is found even for a cell
        // not laid out.
        return String.valueOf(((ShortcutInfo) grid.getItemAtPosition(position)).mTitle);
    }

    private String text(int id) {
        View editor = shown(FolderTitleEditor.class);
        assertNotNull(editor);
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private String error() {
        // The error layout must be visible first, so a hidden leftover message cannot pass.
        assertTrue(shown(FolderTitleEditor.class).findViewById(R.id.layout_error).isShown());
        return text(R.id.tv_error_msg);
    }

    private int suggestions() {
        // Counts every entry in the title field's suggestion adapter.
        return ((AutoCompleteTextView) shown(FolderTitleEditor.class).findViewById(R.id.actv_folder_title))
                .getAdapter().getCount();
    }
}
